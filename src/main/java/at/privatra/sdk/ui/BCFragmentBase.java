/*
 * Base fragment with shared UI helpers for reading the app's label, reporting the end of a
 * fragment transition to a TransitionListener and widening a button's touch area. It also shows a
 * simple alert and checks whether the host activity is in front. The transition listener must be
 * set before the animation is created, or it is not called.
 */
package at.privatra.sdk.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import at.privatra.sdk.token.libraries.com.sjl.util.Lib__Foreground;

import java.util.ArrayList;
import java.util.List;

public class BCFragmentBase extends Fragment {

    private TransitionListener transitionListener;

    public String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Zero means the label was set as plain text or not at all, not as a resource.
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? context.getPackageManager().getApplicationLabel(applicationInfo).toString() : context.getString(stringId);
    }

    public void setTransitionListener(TransitionListener transitionListener) {
        this.transitionListener = transitionListener;
    }

    /**
     * With an animation resource, completed fires when the animation ends. Without one, completed
     * fires at once and null is returned, leaving the transition to the framework.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (nextAnim != 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (transitionListener != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        transitionListener.completed();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            return animation;
        } else {
            if (transitionListener != null) {
                transitionListener.completed();
            }
        }
        return null;
    }

    /**
     * margin is in pixels on each side, so a 48 by 48 hit rect with margin 10 becomes 68 by 68. A
     * parent holds a single TouchDelegate, so a second call for another child of the same parent
     * replaces the first.
     */
    public void enlargeClickArea(final ImageButton button, final int margin) {
        final View parent = (View) button.getParent();
        parent.post(new Runnable() {
            // Post in the parent's message queue to make sure the parent
            // lays out its children before we call View.getHitRect()
            @Override
            public void run() {
                final Rect rect = new Rect();
                button.getHitRect(rect);

                rect.top -= margin;    // increase top hit area
                rect.left -= margin;   // increase left hit area
                rect.bottom += margin; // increase bottom hit area
                rect.right += margin;  // increase right hit area

                parent.setTouchDelegate(new TouchDelegate(rect, button));
            }
        });
    }

    /**
     * Does nothing when the fragment is not attached. A button appears only with non-empty text,
     * and the icon only for a positive resource id.
     */
    public void showAlert(int icon, String title, String message, String positiveText, DialogInterface.OnClickListener positiveOnClickListener, String negativeText, DialogInterface.OnClickListener negativeOnClickListener) {
        if (isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(title);
            builder.setMessage(message);
            if (positiveText != null && !positiveText.isEmpty()) {
                builder.setPositiveButton(positiveText, positiveOnClickListener);
            }
            if (negativeText != null && !negativeText.isEmpty()) {
                builder.setNegativeButton(negativeText, negativeOnClickListener);
            }
            if (icon > 0) {
                builder.setIcon(icon);
            }
            builder.show();
        }
    }

    /**
     * Returns false when the foreground tracker reports background. If the tracker throws
     * IllegalStateException, that is ignored and the running-task check decides. The activity
     * counts as active when its class name is the top activity of any running task.
     */
    public boolean isActivityActive() {
        boolean activityActive = false;
        try {
            Lib__Foreground foreground = Lib__Foreground.get();
            if (foreground.isBackground()) {
                return false;
            }
        } catch (IllegalStateException e) {
            // Ignored; the running tasks are checked below.
        }

        try {
            List tasks = new ArrayList();
            if (getActivity() != null) {
                ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);

                List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(Integer.MAX_VALUE);

                for (int i = 0; i < runningTaskInfo.size(); i++) {
                    // Inserting at the front reverses the order, which has no effect because the
                    // list is only used for contains.
                    tasks.add(0, runningTaskInfo.get(i).topActivity.getClassName());
                }
                activityActive = tasks.contains(getActivity().getClass().getName());
            }
        } catch (IllegalStateException e) {
            // Ignored; the activity is then reported as not active.
        }
        return activityActive;
    }

    public interface TransitionListener {
        void completed();
    }
}

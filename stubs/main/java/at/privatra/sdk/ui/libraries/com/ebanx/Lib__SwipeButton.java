package at.privatra.sdk.ui.libraries.com.ebanx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Replacement (stubs/) for the slide-to-confirm button the payment overlay uses (a library no
 * Maven repository serves): a track with a thumb the user drags to the end; released past 80 % of
 * the way the button turns active and tells its listener, otherwise the thumb goes back. A click
 * (e.g. from accessibility) confirms as well.
 */
public class Lib__SwipeButton extends FrameLayout {

    /** Told when the button turns active. */
    public interface OnStateChangeListener {
        void onStateChange(boolean active);
    }

    private final TextView thumb;
    private OnStateChangeListener listener;
    private boolean active;
    private float downX;

    public Lib__SwipeButton(Context context) {
        this(context, null);
    }

    public Lib__SwipeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Lib__SwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumb = new TextView(context);
        thumb.setText("\u203A");
        thumb.setGravity(Gravity.CENTER);
        addView(thumb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));
        setClickable(true);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        activate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (active) return false;
        float travel = Math.max(1, getWidth() - thumb.getWidth());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                thumb.setTranslationX(Math.max(0, Math.min(travel, event.getX() - downX)));
                return true;
            case MotionEvent.ACTION_UP:
                if (thumb.getTranslationX() >= travel * 0.8f) {
                    activate();
                } else {
                    thumb.setTranslationX(0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                thumb.setTranslationX(0);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void activate() {
        if (active) return;
        active = true;
        thumb.setTranslationX(Math.max(0, getWidth() - thumb.getWidth()));
        if (listener != null) listener.onStateChange(true);
    }
}

/*
 * Classifies flings reported by an Android GestureDetector, which only sees the touch events the
 * owner forwards through onTouchEvent. A fling counts as a swipe along its larger axis when both
 * its distance and its speed on that axis pass fixed thresholds.
 */
package at.privatra.sdk.ui;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touches it is shown into swipe directions: {@link #SWIPE_UP} (1), {@link #SWIPE_DOWN},
 * {@link #SWIPE_LEFT} and {@link #SWIPE_RIGHT}.
 */
public class BCUtilSimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

    public static final int SWIPE_UP = 1;
    public static final int SWIPE_DOWN = 2;
    public static final int SWIPE_LEFT = 3;
    public static final int SWIPE_RIGHT = 4;

    /**
     * Distance is in pixels and velocity in pixels per second, as GestureDetector reports them.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MIN_VELOCITY = 100;

    public interface SwipeListener {
        void onSwipe(int direction);
    }

    private final GestureDetector detector;
    private final SwipeListener listener;

    public BCUtilSimpleGestureFilter(Activity activity, SwipeListener listener) {
        this.detector = new GestureDetector(activity, this);
        this.listener = listener;
    }

    public void onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        // The detector can report a fling with no start event; that fling is ignored.
        if (start == null) {
            return false;
        }
        float dx = end.getX() - start.getX();
        float dy = end.getY() - start.getY();
        // A diagonal with equal distances on both axes goes to the horizontal branch.
        if (Math.abs(dy) > Math.abs(dx)) {
            // Example: start (100, 500), end (130, 300) gives dx = 30 and dy = -200; dy dominates
            // and exceeds 100, so with a vertical speed above 100 it is SWIPE_UP, since screen y
            // grows downward.
            if (Math.abs(dy) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
                listener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
                return true;
            }
        } else if (Math.abs(dx) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
            listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
            return true;
        }
        // A fling below either threshold is left unconsumed.
        return false;
    }
}

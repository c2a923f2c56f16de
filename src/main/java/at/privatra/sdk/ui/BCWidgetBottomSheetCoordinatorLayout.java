/*
 * A CoordinatorLayout that lets a BCUtilSimpleGestureFilter watch the touch events reaching it
 * without changing where they go. The filter is set after construction through setGestureDetector
 * and may stay null.
 */
package at.privatra.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class BCWidgetBottomSheetCoordinatorLayout extends CoordinatorLayout {

    private BCUtilSimpleGestureFilter gestureFilter;


    public void setGestureDetector(BCUtilSimpleGestureFilter detector) {
        gestureFilter = detector;
    }

    public BCWidgetBottomSheetCoordinatorLayout(Context context) {
        super(context);
    }

    public BCWidgetBottomSheetCoordinatorLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BCWidgetBottomSheetCoordinatorLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }


    /**
     * Each event goes to the filter, if one is set, and false is always returned. This layout
     * therefore never takes a gesture from its children, and CoordinatorLayout's own interception
     * logic is not called.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (gestureFilter != null) {
            gestureFilter.onTouchEvent(ev);
        }

        return false;
    }


}

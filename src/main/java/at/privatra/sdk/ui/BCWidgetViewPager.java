/*
 * Swiping is on by default. setPagingEnabled(false) makes both touch methods return false without
 * calling ViewPager, so the pager neither pages on drags nor intercepts events meant for its
 * children. Pages can still be changed from code.
 */
package at.privatra.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

/**
 *
 * Custom ViewPager representation which can be used to allow (or disallow) a paging behaviour
 *
 */
public class BCWidgetViewPager extends ViewPager {

    private boolean pagingEnabled;

    public BCWidgetViewPager(@NonNull Context context) {
        super(context);
        pagingEnabled = true;
    }

    public BCWidgetViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        pagingEnabled = true;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    /**
     * The flag is read on every event, so a change takes effect with the next touch.
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

}

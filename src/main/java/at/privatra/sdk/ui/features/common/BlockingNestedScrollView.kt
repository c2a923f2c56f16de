/*
 * Lets vertical drags go to a nested-scrolling parent before this NestedScrollView scrolls itself.
 * The nested-scroll overrides all delegate to one NestedScrollingChildHelper, and onTouchEvent
 * drives them. ACTION_DOWN starts a vertical nested scroll. Each ACTION_MOVE first offers the
 * delta to the parent, then works out how much this view would take when clamped at scroll
 * position zero, and dispatches the leftover. Up, cancel and a second pointer stop the nested
 * scroll. Every event still goes to the superclass afterwards.
 */
package at.privatra.sdk.ui.features.common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.view.NestedScrollingChildHelper
import androidx.core.widget.NestedScrollView

import kotlin.math.max

class BlockingNestedScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NestedScrollView(context, attrs, defStyleAttr) {

    private var lastTouchY = 0
    /**
     * The nested-scroll overrides all delegate to this one helper. It is enabled in init because
     * the helper's dispatch methods do nothing while it is disabled.
     */
    private val nestedScrollingParentHelper = NestedScrollingChildHelper(this)

    /**
     * Reused output array that the helper fills; index 1 holds how far this view moved vertically
     * in the window.
     */
    private val nestedOffset = IntArray(2)
    /**
     * Reused output array; index 1 holds the vertical pixels that the parent consumed in the
     * pre-scroll.
     */
    private val nestedConsumedArray = IntArray(2)

    init {
        isNestedScrollingEnabled = true
        nestedScrollingParentHelper.isNestedScrollingEnabled = true
    }

    override fun hasNestedScrollingParent(type: Int): Boolean {
        return nestedScrollingParentHelper.hasNestedScrollingParent(type)
    }

    override fun startNestedScroll(axes: Int, type: Int): Boolean {
        return nestedScrollingParentHelper.startNestedScroll(axes, type)
    }

    override fun stopNestedScroll(type: Int) {
        nestedScrollingParentHelper.stopNestedScroll(type)
    }

    override fun dispatchNestedPreScroll(
        dx: Int,
        dy: Int,
        consumed: IntArray?,
        offsetInWindow: IntArray?,
        type: Int
    ): Boolean {
        return nestedScrollingParentHelper.dispatchNestedPreScroll(
            dx,
            dy,
            consumed,
            offsetInWindow,
            type
        )
    }

    override fun dispatchNestedScroll(
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        offsetInWindow: IntArray?,
        type: Int
    ): Boolean {
        return nestedScrollingParentHelper.dispatchNestedScroll(
            dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val vtev = MotionEvent.obtain(event)
        val y = event.y.toInt()

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchY = y
                startNestedScroll(View.SCROLL_AXIS_VERTICAL)
            }

            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger moves up. For example, lastTouchY 500 and y 480 give
                // deltaY 20, a scroll toward the end of the content.
                var deltaY = lastTouchY - y

                if (dispatchNestedPreScroll(0, deltaY, nestedConsumedArray, nestedOffset)) {
                    // Only what the parent left over is kept. If the parent consumed 15 of 20,
                    // deltaY becomes 5.
                    deltaY -= nestedConsumedArray[1]
                    vtev.offsetLocation(0f, nestedOffset[1].toFloat())
                }

                // Subtracts the view's own movement in the window so the next delta is measured in
                // the same coordinates.
                lastTouchY = y - nestedOffset[1]

                val oldScrollY = scrollY
                // Clamped only at zero. From scrollY 3 with deltaY -10, newScrollY is 0,
                // dyConsumed is -3, and dyUnconsumed -7 is offered to the parent.
                val newScrollY = max(0, oldScrollY + deltaY)
                val dyConsumed = newScrollY - oldScrollY
                val dyUnconsumed = deltaY - dyConsumed

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, nestedOffset)) {
                    lastTouchY -= nestedOffset[1]
                    vtev.offsetLocation(0f, nestedOffset[1].toFloat())
                }

            vtev.recycle()
            }

            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_CANCEL -> stopNestedScroll()

            MotionEvent.ACTION_UP -> stopNestedScroll()
        }

        // The superclass gets the original event and does the actual scrolling and flinging.
        return super.onTouchEvent(event)
    }


}

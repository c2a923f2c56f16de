/*
 * Draws three dots in a row and bounces each one up and back with its own endlessly repeating
 * animator. The animators are started a third of a cycle apart, so the dots move in sequence. Each
 * animator writes its dot's current vertical position into translateYFloats and asks for a redraw,
 * and draw reads that array. onCreateAnimators must therefore run before the dots move; until then
 * they sit at the starting values.
 */
package at.privatra.sdk.ui.presentation.widgets

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import com.wang.avi.Indicator

internal class BCUILoadingIndicatorBallPulseSync : Indicator() {
    // Translate value
    internal var translateYFloats = floatArrayOf(
        (height / 2).toFloat(),
        (height / 2).toFloat(),
        (height / 2).toFloat()
    )

    override fun draw(canvas: Canvas, paint: Paint) {

        val circleSpacing = 15
        val translateX = (width - circleSpacing * 2f) / 6f

        // For a width of 120, the radius is (120-30)/6 = 15 and deltaX is 60-(15+30) = 15, so the
        // centres land at 15, 60 and 105. The row then spans exactly 0 to 120.
        val deltaX = width / 2 - (circleSpacing + 2 * translateX).toFloat()
        for (i in 0..2) {
            canvas.save()
            val translateY = translateYFloats[i]

            val cx = deltaX + i * 2 * translateX + i * circleSpacing
            val cy = translateY

            canvas.translate(cx, cy)
            canvas.drawCircle(0f, 0f, translateX.toFloat(), paint)
            canvas.restore()
        }


    }

    override fun onCreateAnimators(): ArrayList<ValueAnimator> {
        val animators = ArrayList<ValueAnimator>()

        // 30f equals circleSpacing * 2 in draw, so the rise here matches the radius drawn there.
        val translateX = (width - 30f) / 6f
        val delays = intArrayOf(0, 333, 666)
        for (i in 0..2) {
            // Resets the dot to the vertical middle so that redraws before the first update don't
            // use a stale value.
            translateYFloats[i] = (height / 2).toFloat()
            // Rises by twice the radius (one diameter) from the middle, then returns.
            val animator = ValueAnimator.ofFloat(
                (height / 2).toFloat(), (height / 2).toFloat() - 2 * translateX,
                (height / 2).toFloat()
            )
            animator.duration = 1000
            animator.repeatCount = ValueAnimator.INFINITE
            animator.startDelay = delays[i].toLong()
            addUpdateListener(animator, object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    translateYFloats[i] = animation.animatedValue as Float
                    postInvalidate()
                }
            })
            animators.add(animator)
        }


        return animators
    }
}

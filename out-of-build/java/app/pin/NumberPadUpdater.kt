/*
 * Rebuilds the PIN bubble row, one bubble per digit, and shakes it.
 */
package app.pin

import android.view.animation.AnimationUtils
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.features.pin.NumberPad

fun NumberPad.updateBubbleViews(digits: Int) {
        binding.apply {
            // Clearing first stops repeated calls from stacking bubbles; zero digits leaves the
            // row empty.
            bubblesView.removeAllViews()
            for (i in 0 until digits) {
                bubblesView.addView(createBubble())
            }
        }
}

fun NumberPad.shakeBubbleViews() {
        binding.bubblesView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.bcui_anim_shake))
}

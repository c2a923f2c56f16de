package at.privatra.sdk.ui.features.card.cardoverlay

import kotlin.math.floor
import kotlin.math.min

class CardOverlayMessageLinesUpdater(
    private val bottom: Int,
    private val top: Int,
    private val oldBottom: Int,
    private val oldTop: Int,
    private val overlayView: CardOverlayView
) : Runnable {
    override fun run() {
        // Compare the heights to see if the layout actually changed.
        val height = bottom - top
        val oldHeight = oldBottom - oldTop

        // Only reacts once prior bounds exist (both old edges positive) and the height really
        // changed.
        if (height != oldHeight && oldBottom > 0 && oldTop > 0) {
            // A 130 px message view with 40 px text gets floor(3.25) = 3 lines.
            overlayView.binding.overlayMessage.apply {
                // As many lines as fit into the message view's height, at most 5.
                maxLines = min(floor(this.height / textSize).toInt(), 5)
            }
        }
    }
}

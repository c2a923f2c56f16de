/*
 * Defers a message-line update, carrying the new and old top and bottom bounds, onto the current
 * thread's Handler so it runs after this layout call.
 */
package at.privatra.sdk.ui.features.card.cardoverlay

import android.os.Handler
import android.view.View

class CardOverlayLayoutListener(
    private val overlayView: CardOverlayView
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        Handler().post(CardOverlayMessageLinesUpdater(bottom, top, oldBottom, oldTop, overlayView))
    }
}

/*
 * Click listener that forwards to the overlay view model. Kind 0 calls the primary handler, and
 * any other kind calls the secondary one.
 */
package at.privatra.sdk.ui.features.card.cardoverlay

import android.view.View

internal class CardOverlayButtonListener(
    private val viewModel: CardOverlayViewModel,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> viewModel.onPrimaryButtonClicked()
            else -> viewModel.onSecondaryButtonClicked()
        }
    }
}

/*
 * Sends a click to one of three view-model handlers by the fixed action code: 0 cancels, 1 goes
 * back, and any other value goes forward.
 */
package app.cardcontainer

import android.view.View
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerFragment

class CardContainerClickListener(
    private val fragment: CardContainerFragment,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> fragment.viewModel.onCancelClicked()
            1 -> fragment.viewModel.onBackButtonClicked()
            else -> fragment.viewModel.onForwardButtonClicked()
        }
    }
}

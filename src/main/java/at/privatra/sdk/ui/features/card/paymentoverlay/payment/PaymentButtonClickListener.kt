/*
 * Click listener that pushes Unit into onNextClicked for kind 0 and into onButtonClicked for any
 * other kind.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import android.view.View

internal class PaymentButtonClickListener(
    private val viewModel: PaymentOverlayPaymentViewModel,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> viewModel.onNextClicked.accept(Unit)
            else -> viewModel.onButtonClicked.accept(Unit)
        }
    }
}

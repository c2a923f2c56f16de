/*
 * Unit action for the success view model that either advances it or requests a barcode reload.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnReloadBarcode

class PaymentSuccessViewModelAction(
    private val viewModel: PaymentOverlaySuccessViewModel,
    private val kind: Int
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        // Kind 0 advances, and every other kind posts the reload event.
        when (kind) {
            0 -> viewModel.onNext()
            else -> viewModel.notificationRepository.post(BCUiCardViewEventOnReloadBarcode)
        }
    }
}

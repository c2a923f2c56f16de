/*
 * Unit action for the error view model that either advances it or requests a barcode reload.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnReloadBarcode

class PaymentErrorViewModelAction(
    private val viewModel: PaymentOverlayErrorViewModel,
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

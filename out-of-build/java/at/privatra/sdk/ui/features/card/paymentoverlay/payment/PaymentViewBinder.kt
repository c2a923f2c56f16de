/*
 * Untyped binder that writes one data value into the payment view. Kind decides which widgets
 * receive it and what type the data is cast to.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility

class PaymentViewBinder(
    private val view: PaymentOverlayPaymentView,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(data: Any?) {
        when (kind) {
            0 -> {
                val it = data as String?
                view.binding.message.text = it
                // A null or blank message also hides the message view.
                view.binding.message.setBooleanVisibility(!it.isNullOrBlank())
            }
            1 -> {
                // Throws if data is null or not an Int.
                val it = data as Int
                view.binding.icon.setImageResource(it)
            }
            else -> {
                val it = data as String?
                view.binding.reloadButton.text = it
                view.binding.confirmButton.text = it
            }
        }
    }
}

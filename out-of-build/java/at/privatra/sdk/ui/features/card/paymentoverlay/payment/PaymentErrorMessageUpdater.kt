/*
 * Callback that takes a view's animated visibility and moves the error view model to either a
 * reload page or an amount page, then sets the matching message text.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import android.content.Context
import android.view.View
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.presentation.extensions.getCustomString

class PaymentErrorMessageUpdater(
    private val viewModel: PaymentOverlayErrorViewModel,
    private val showMerchant: Boolean,
    private val paymentModel: PaymentModel,
    private val isCancelled: Boolean,
    private val context: Context
) : (Int?) -> Unit {
    override fun invoke(animatedVisibility: Int?) = when {
        // Any value other than VISIBLE, including null, picks the reload page, and isCancelled
        // then picks which reload text is shown.
        animatedVisibility != View.VISIBLE -> {
            viewModel.pageType.accept(PaymentOverlayPaymentViewModel.PageType.RELOAD)
            viewModel.message.accept(
                context.getCustomString(
                    if (isCancelled) {
                        R.string.bcui_paymentoverlay_cancelledReload
                    } else {
                        R.string.bcui_paymentoverlay_errorReload
                    }
                )
            )
        }
        else -> {
            viewModel.startTimeout()
            viewModel.pageType.accept(PaymentOverlayPaymentViewModel.PageType.AMOUNT)

            // Showing the merchant takes priority over cancellation. Otherwise a missing payment
            // error falls back to the generic text, so showMerchant=false, isCancelled=false and
            // error=null give the default error string.
            viewModel.message.accept(
                when {
                    showMerchant -> paymentModel.merchant
                    isCancelled -> context.getString(R.string.bcui_paymentoverlay_cancelled)
                    else -> paymentModel.error ?: context.getString(R.string.bcui_paymentoverlay_error)
                }
            )
        }
    }
}

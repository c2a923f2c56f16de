/*
 * Drives the confirm step for a merchant-token payment. Each button click raises a step counter,
 * and each counter value, the initial one included, goes to initiateCheckoutSession together with
 * isDisabled. With isDisabled the counter starts at 1, so step 0 never reaches it.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import android.content.Context
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.utils.rx.subscribeIO
import com.jakewharton.rxrelay2.BehaviorRelay

internal class PaymentOverlayConfirmMerchantTokenViewModel(
    context: Context,
    paymentModel: PaymentModel,
    confirmMessage: String = context.getString(R.string.bcui_paymentoverlay_confirmButton),
    isDisabled: Boolean = false
) : PaymentOverlayPaymentViewModel(paymentModel) {

    override val backgroundColor: Int = R.color.privatra_blue_ignore_mode

    /**
     * Used to get next state of this view model
     */
    private val nextCounter = BehaviorRelay.createDefault(if (isDisabled) 1 else 0)

    init {
        // The label is the standard confirm string unless the caller passes confirmMessage.
        buttonText.accept(confirmMessage)

        disposables.add(
            nextCounter.subscribeIO { step ->
                initiateCheckoutSession(context, paymentModel, step, isDisabled)
            }
        )

        disposables.add(
            onButtonClicked.subscribeIO {
                onNext()
            }
        )
    }

    /**
     * Moves the view model to its next step
     */
    private fun onNext() {
        // Example: with isDisabled the counter starts at 1, so the first click emits step 2.
        nextCounter.accept((nextCounter.value ?: 0) + 1)
    }
}

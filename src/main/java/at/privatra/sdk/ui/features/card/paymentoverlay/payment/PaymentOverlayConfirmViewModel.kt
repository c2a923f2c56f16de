/*
 * Runs a click-driven confirm flow for a payment. The counter's initial 0 is delivered as soon as
 * init subscribes, so initiateCheckoutSession first runs with step 0. Each confirm click then
 * increments the counter and runs it again with the next step.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import android.content.Context
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.utils.rx.subscribeIO
import com.jakewharton.rxrelay2.BehaviorRelay

internal class PaymentOverlayConfirmViewModel(
    context: Context,
    paymentModel: PaymentModel
) : PaymentOverlayPaymentViewModel(paymentModel) {

    /**
     * Used to get next state of this view model
     */
    private val nextCounter = BehaviorRelay.createDefault(0)

    override val backgroundColor: Int = R.color.privatra_blue_ignore_mode

    init {
        buttonText.accept(context.getString(R.string.bcui_paymentoverlay_confirmButton))

        disposables.add(
            nextCounter.subscribeIO { step ->
                initiateCheckoutSession(context, paymentModel, step)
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
        // value cannot be null here because the relay has a default; the elvis only satisfies the
        // nullable type. Two clicks emit steps 1 and 2.
        nextCounter.accept((nextCounter.value ?: 0) + 1)
    }
}

package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import android.content.Context
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.utils.rx.subscribeIO
import ud.k_2
import yb.b

class PaymentOverlayConfirmViewModel(
    context: Context,
    paymentModel: PaymentModel
) : PaymentOverlayPaymentViewModel(paymentModel) {

    /**
     * Used to get next state of this view model
     */
    private val nextCounter = b.j(0)

    override val backgroundColor: Int = R.color.privatra_blue_ignore_mode

    init {
        buttonText.accept(context.getString(R.string.bcui_paymentoverlay_confirmButton))

        // The counter always starts at 0 here, and no disabled flag is passed to
        // initiateCheckoutSession.
        disposables.add(
            k_2(nextCounter, 0).subscribeIO {
                initiateCheckoutSession(context, paymentModel)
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
        // A null reading counts as 0, and each click raises the counter by one.
        nextCounter.accept((nextCounter.a.get() ?: 0) + 1)
    }
}

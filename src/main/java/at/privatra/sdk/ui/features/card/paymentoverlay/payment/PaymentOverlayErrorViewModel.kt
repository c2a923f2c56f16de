package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import android.content.Context
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnReloadBarcode
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.utils.rx.subscribeIO
import org.koin.core.component.inject
import com.jakewharton.rxrelay2.BehaviorRelay
import java.util.Timer
import kotlin.concurrent.schedule

internal class PaymentOverlayErrorViewModel(
    context: Context,
    paymentModel: PaymentModel,
    isCardList: Boolean = false,
    isCardAnimation: Boolean = false
) : PaymentOverlayPaymentViewModel(paymentModel) {

    /**
     * Used to get next state of this view model
     */
    private val nextCounter = BehaviorRelay.createDefault(0)

    /**
     * Injected notification repository
     */
    private val notificationRepository by inject<NotificationRepository>()

    /**
     * Holds the timer used for the timeout
     */
    private val timeoutTimer = Timer()

    override val backgroundColor: Int = R.color.privatra_light_red

    init {
        buttonText.accept(context.getCustomString(R.string.bcui_paymentoverlay_errorReloadButton))
        icon.accept(R.drawable.bcui_ic_error)

        // Both the next click and the reload click advance the model and cancel the timeout,
        // whichever comes first.
        disposables.add(
            onNextClicked.subscribeIO {
                onNext()
            }
        )

        // Starts the timeout on the first step, shows the next state afterwards
        disposables.add(
            nextCounter.distinctUntilChanged().subscribeIO { step ->
                if (step == 0) {
                    startTimeout()
                } else {
                    showNextState(context, paymentModel, notificationRepository, isCardList, isCardAnimation)
                }
            }
        )

        // The reload button asks for a new barcode
        disposables.add(
            onButtonClicked.subscribeIO {
                notificationRepository.post(BCUiCardViewEventOnReloadBarcode)
            }
        )
    }

    /**
     * Stops the timeout and moves the view model to its next step
     */
    private fun onNext() {
        // Cancelling first stops a pending timeout from advancing a second time after a click. A
        // cancelled Timer throws IllegalStateException on schedule, so the timeout can only start
        // before the first advance.
        timeoutTimer.cancel()
        nextCounter.accept((nextCounter.value ?: 0) + 1)
    }

    private fun startTimeout() {
        // The task runs on the Timer's own thread after 2000 ms, so onNext may then run off the
        // main thread.
        timeoutTimer.schedule(TIMEOUT_DELAY) {
            onNext()
        }
    }

    /**
     * After the error (a tap or the timeout): the reload page with the error's reload message.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun showNextState(
        context: Context,
        paymentModel: PaymentModel,
        notificationRepository: NotificationRepository,
        isCardList: Boolean,
        isCardAnimation: Boolean
    ) {
        pageType.accept(PageType.RELOAD)
        message.accept(context.getCustomString(R.string.bcui_paymentoverlay_errorReload))
    }

    companion object {
        /**
         * Delay in milliseconds before the timeout fires
         */
        private const val TIMEOUT_DELAY = 2000L
    }
}

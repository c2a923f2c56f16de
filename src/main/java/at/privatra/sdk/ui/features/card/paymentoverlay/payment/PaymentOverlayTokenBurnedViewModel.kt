/*
 * Drives the payment overlay page shown when the token is burned, with a blue background, the
 * success icon and the same reload button label as the success page. retryCount begins at 0, which
 * arms a two-second timer. The timer firing, or a tap on the overlay, cancels the timer and raises
 * the count, and any count above 0 switches the page to RELOAD. The reload button posts a
 * reload-barcode event through the notification repository.
 */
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

internal class PaymentOverlayTokenBurnedViewModel(
        context: Context,
        paymentModel: PaymentModel
): PaymentOverlayPaymentViewModel(paymentModel) {

    private val notificationRepository: NotificationRepository by inject()

    override val backgroundColor =  R.color.privatra_blue_ignore_mode
    val retryCount = BehaviorRelay.createDefault(0)

    /**
     * Each startTimeout cancels this timer and makes a new one, because a cancelled Timer cannot
     * be reused.
     */
    private var timeoutTimer = Timer()

    init {
        buttonText.accept(context.getCustomString(R.string.bcui_paymentoverlay_successReloadButton))
        icon.accept(R.drawable.bcui_ic_success)

        disposables.add(onNextClicked.subscribeIO {
            onNext()
        })

        disposables.add(retryCount.distinctUntilChanged().subscribeIO { step ->
            if (step == 0) {
                startTimeout()
            } else {
                pageType.accept(PageType.RELOAD)
            }
        })

        // The reload button asks for a new barcode
        disposables.add(onButtonClicked.subscribeIO {
            notificationRepository.post(BCUiCardViewEventOnReloadBarcode)
        })
    }

    /**
     * Cancelling first means a tap before the two seconds pass stops the pending task, which would
     * otherwise add a second step (0 to 1 by tap, then 2).
     */
    private fun onNext() {
        timeoutTimer.cancel()
        retryCount.accept((retryCount.value ?: 0) + 1)
    }

    /**
     * Advances to the next step automatically after two seconds
     */
    private fun startTimeout() {
        timeoutTimer.cancel()
        timeoutTimer = Timer()
        // The task runs on the Timer's background thread, not on the thread that called
        // startTimeout.
        timeoutTimer.schedule(2000L) { onNext() }
    }

    companion object
}

/*
 * Drives the payment overlay page for a successful payment, with a green background, a success
 * icon and a reload button label. retryCount steps the page: at 0 a two-second timer is armed, and
 * the timer or a tap on the overlay cancels it and raises the count, which switches the page to
 * RELOAD. With skipRetry the count starts at 1, so no timer is armed and the reload page shows at
 * once. The reload button posts a reload-barcode event.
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

internal class PaymentOverlaySuccessViewModel(context: Context,
                                              paymentModel: PaymentModel,
                                              skipRetry: Boolean = false): PaymentOverlayPaymentViewModel(paymentModel) {

    private val notificationRepository: NotificationRepository by inject()

    override val backgroundColor =  R.color.privatra_light_green
    /**
     * When skipRetry is true this starts at 1 instead of 0; the first onNext then makes it 2,
     * which stays on RELOAD.
     */
    val retryCount = BehaviorRelay.createDefault(if (!skipRetry) 0 else 1)

    private var timeoutTimer = Timer()

    init {
        buttonText.accept(context.getCustomString(R.string.bcui_paymentoverlay_successReloadButton))
        icon.accept(R.drawable.bcui_ic_success)

        disposables.add(onNextClicked.subscribeIO {
            onNext()
        })

        // Step 0 arms the timer; every later step shows RELOAD.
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
        // The task runs on the Timer's own thread, so onNext and the relay update happen off the
        // thread that called startTimeout.
        timeoutTimer.schedule(2000L) { onNext() }
    }

    companion object
}

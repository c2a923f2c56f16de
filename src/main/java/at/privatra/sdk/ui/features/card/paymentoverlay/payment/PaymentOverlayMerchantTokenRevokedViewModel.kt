/*
 * Drives the payment overlay page shown when the merchant token is revoked. It sets the reload
 * button label and an error icon, then counts steps in retryCount. At step 0 a two-second timer is
 * armed. The timer firing, or a tap on the overlay through onNextClicked, cancels the timer and
 * raises the count, and any count above 0 switches the page to RELOAD. Pressing the reload button
 * posts a reload-barcode event through the notification repository.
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

internal class PaymentOverlayMerchantTokenRevokedViewModel(
        context: Context,
        paymentModel: PaymentModel
): PaymentOverlayPaymentViewModel(paymentModel) {

    private val notificationRepository: NotificationRepository by inject()

    override val backgroundColor =  R.color.privatra_light_red
    /**
     * Starts at 0, so the subscription below arms the timeout as soon as it is made; the first
     * step then moves it to 1 and the page to RELOAD.
     */
    val retryCount = BehaviorRelay.createDefault(0)

    /**
     * Replaced on each restart, because a cancelled java.util.Timer cannot schedule again.
     */
    private var timeoutTimer = Timer()

    init {
        buttonText.accept(context.getCustomString(R.string.bcui_merchantTokenRequest_revokedReloadButton))
        icon.accept(R.drawable.bcui_ic_error)

        disposables.add(onNextClicked.subscribeIO {
            onNext()
        })

        // distinctUntilChanged stops a repeated value from arming the timer or setting the page
        // again; later taps emit 2, 3 and so on, which all keep RELOAD.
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
        // A missing value counts as 0, so the first call gives 1.
        retryCount.accept((retryCount.value ?: 0) + 1)
    }

    /**
     * Advances to the next step automatically after two seconds
     */
    private fun startTimeout() {
        timeoutTimer.cancel()
        timeoutTimer = Timer()
        timeoutTimer.schedule(2000L) { onNext() }
    }

    companion object
}

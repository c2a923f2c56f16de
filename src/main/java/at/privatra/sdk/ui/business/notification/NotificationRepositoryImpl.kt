/*
 * Routes UI events either to in-process Rx streams, to an app-local broadcast, or to both. The
 * routing is chosen by each event's eventType. Each feature's event type has its own PublishRelay,
 * and only a read-only Observable view of it is exposed. post() is the only entry point. It hands
 * in-process events to dispatchEvent, which picks the relay by the event's runtime type. Broadcast
 * events are wrapped in an Intent whose action is the event's actionName, with the event itself as
 * the extra under EXTRAS_KEY. toBCUiEvent reads that extra back on the receiving side.
 */
package at.privatra.sdk.ui.business.notification

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEvent
import at.privatra.sdk.ui.features.prisano.product.ChooseProductViewEvent
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEvent
import at.privatra.sdk.ui.features.card.BCUiCardViewEvent
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewEvent
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEvent
import at.privatra.sdk.ui.features.pin.BCUiPinViewEvent
import at.privatra.sdk.ui.features.scan.BCUiScanViewEvent
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEvent
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEvent
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEvent
import at.privatra.sdk.ui.features.webview.BCUiWebViewEvent
import at.privatra.sdk.ui.presentation.viewservices.dialog.DialogEvent
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEvent

import io.reactivex.Observable

import com.jakewharton.rxrelay2.PublishRelay

internal class NotificationRepositoryImpl(
    private val context: Context
) : NotificationRepository {

    /**
     * Relays never terminate and do not replay, so only subscribers present at the time of
     * accept() see an event. Each pair below follows this pattern: the private relay is written by
     * dispatchEvent and the public Observable is read by features.
     */
    private val webViewSubject = PublishRelay.create<BCUiWebViewEvent>()
    override val webViewEvent: Observable<BCUiWebViewEvent> = webViewSubject

    private val vasWebViewSubject = PublishRelay.create<BCUiVasWebViewEvent>()
    override val vasWebViewEvent: Observable<BCUiVasWebViewEvent> = vasWebViewSubject

    private val tutorialSubject = PublishRelay.create<BCUiTutorialEvent>()
    override val tutorialEvent: Observable<BCUiTutorialEvent> = tutorialSubject

    private val pinSubject = PublishRelay.create<BCUiPinViewEvent>()
    override val pinViewEvent: Observable<BCUiPinViewEvent> = pinSubject

    private val chooseProductSubject = PublishRelay.create<ChooseProductViewEvent>()
    override val chooseProductViewEvent: Observable<ChooseProductViewEvent> =
        chooseProductSubject

    private val genericChooserSubject = PublishRelay.create<GenericChooserViewEvent>()
    override val genericChooserViewEvent: Observable<GenericChooserViewEvent> =
        genericChooserSubject

    private val cardSubject = PublishRelay.create<BCUiCardViewEvent>()
    override val cardViewEvent: Observable<BCUiCardViewEvent> = cardSubject

    private val scanSubject = PublishRelay.create<BCUiScanViewEvent>()
    override val scanViewEvent: Observable<BCUiScanViewEvent> = scanSubject

    private val settingsSubject = PublishRelay.create<BCUiSettingsViewEvent>()
    override val settingsViewEvent: Observable<BCUiSettingsViewEvent> = settingsSubject

    private val bottomSheetSubject = PublishRelay.create<BottomSheetViewEvent>()
    override val bottomSheetViewEvent: Observable<BottomSheetViewEvent> = bottomSheetSubject

    private val paymentSubject = PublishRelay.create<BCUiPaymentViewEvent>()
    override val paymentViewEvent: Observable<BCUiPaymentViewEvent> = paymentSubject

    private val prisanoSubject = PublishRelay.create<BCUiPrisanoViewEvent>()
    override val prisanoViewEvent: Observable<BCUiPrisanoViewEvent> = prisanoSubject

    private val navigationSubject = PublishRelay.create<NavigationEvent>()
    override val navigationEvent: Observable<NavigationEvent> = navigationSubject

    private val dialogSubject = PublishRelay.create<DialogEvent>()
    override val dialogEvent: Observable<DialogEvent> = dialogSubject

    /**
     * Takes any BCUiEvent. For example, BCUiTrackingEventOnWalletGenerated has ALL routing, so it
     * goes through dispatchEvent and is then broadcast under the action "BCUiTrackingEvent".
     */
    override fun post(event: BCUiEvent) {
        when (event.eventType) {
            // In-process only; nothing leaves the Rx streams.
            BCUiEventType.INTERNAL -> dispatchEvent(event)
            // Broadcast only. The Intent carries the whole Serializable event, and receivers
            // registered for the event's actionName get it through LocalBroadcastManager within
            // this app's process.
            BCUiEventType.EXTERNAL -> {
                val intent = Intent(event.actionName).putExtra(BCUiEvent.EXTRAS_KEY, event)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
            // Relay subscribers run first, synchronously on the caller's thread. Only then is the
            // broadcast queued.
            BCUiEventType.ALL -> {
                dispatchEvent(event)
                val intent = Intent(event.actionName).putExtra(BCUiEvent.EXTRAS_KEY, event)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        }
    }

    private fun dispatchEvent(event: BCUiEvent) {
        // The first matching branch wins, so an event implementing two listed types reaches only
        // the earlier relay. An event of none of these types falls through with no else branch, so
        // no relay receives it.
        when (event) {
            is BCUiWebViewEvent -> webViewSubject.accept(event)
            is BCUiVasWebViewEvent -> vasWebViewSubject.accept(event)
            is BCUiTutorialEvent -> tutorialSubject.accept(event)
            is BCUiPinViewEvent -> pinSubject.accept(event)
            is ChooseProductViewEvent -> chooseProductSubject.accept(event)
            is GenericChooserViewEvent -> genericChooserSubject.accept(event)
            is BCUiCardViewEvent -> cardSubject.accept(event)
            is BCUiScanViewEvent -> scanSubject.accept(event)
            is BCUiSettingsViewEvent -> settingsSubject.accept(event)
            is BottomSheetViewEvent -> bottomSheetSubject.accept(event)
            is BCUiPaymentViewEvent -> paymentSubject.accept(event)
            is BCUiPrisanoViewEvent -> prisanoSubject.accept(event)
            is NavigationEvent -> navigationSubject.accept(event)
            is DialogEvent -> dialogSubject.accept(event)
        }
    }

}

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

import ld.b

import yb.d_2

/**
 * Routes each BCUiEvent by its eventType: INTERNAL goes to the in-process subjects, EXTERNAL to a
 * local broadcast, ALL to both.
 */
class NotificationRepositoryImpl(
    private val context: Context
) : NotificationRepository {

    /**
     * There is one subject per event family, and only dispatchEvent pushes into them, so emitting
     * always goes through post.
     */
    private val webViewSubject = d_2<BCUiWebViewEvent>()
    override val webViewEvent: b<BCUiWebViewEvent> = webViewSubject

    private val vasWebViewSubject = d_2<BCUiVasWebViewEvent>()
    override val vasWebViewEvent: b<BCUiVasWebViewEvent> = vasWebViewSubject

    private val tutorialSubject = d_2<BCUiTutorialEvent>()
    override val tutorialEvent: b<BCUiTutorialEvent> = tutorialSubject

    private val pinSubject = d_2<BCUiPinViewEvent>()
    override val pinViewEvent: b<BCUiPinViewEvent> = pinSubject

    private val chooseProductSubject = d_2<ChooseProductViewEvent>()
    override val chooseProductViewEvent: b<ChooseProductViewEvent> =
        chooseProductSubject

    private val genericChooserSubject = d_2<GenericChooserViewEvent>()
    override val genericChooserViewEvent: b<GenericChooserViewEvent> =
        genericChooserSubject

    private val cardSubject = d_2<BCUiCardViewEvent>()
    override val cardViewEvent: b<BCUiCardViewEvent> = cardSubject

    private val scanSubject = d_2<BCUiScanViewEvent>()
    override val scanViewEvent: b<BCUiScanViewEvent> = scanSubject

    private val settingsSubject = d_2<BCUiSettingsViewEvent>()
    override val settingsViewEvent: b<BCUiSettingsViewEvent> = settingsSubject

    private val bottomSheetSubject = d_2<BottomSheetViewEvent>()
    override val bottomSheetViewEvent: b<BottomSheetViewEvent> = bottomSheetSubject

    private val paymentSubject = d_2<BCUiPaymentViewEvent>()
    override val paymentViewEvent: b<BCUiPaymentViewEvent> = paymentSubject

    private val prisanoSubject = d_2<BCUiPrisanoViewEvent>()
    override val prisanoViewEvent: b<BCUiPrisanoViewEvent> = prisanoSubject

    private val navigationSubject = d_2<NavigationEvent>()
    override val navigationEvent: b<NavigationEvent> = navigationSubject

    private val dialogSubject = d_2<DialogEvent>()
    override val dialogEvent: b<DialogEvent> = dialogSubject

    override fun post(event: BCUiEvent) {
        when (event.eventType) {
            BCUiEventType.INTERNAL -> dispatchEvent(event)
            BCUiEventType.EXTERNAL -> {
                // The event's actionName becomes the intent action, so receivers must register for
                // that name. The event travels under EXTRAS_KEY and toBCUiEvent reads it back.
                val intent = Intent(event.actionName).putExtra(BCUiEvent.EXTRAS_KEY, event)
                // LocalBroadcastManager delivers only inside this app's process, never to other
                // apps.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
            BCUiEventType.ALL -> {
                // In-process subscribers are notified before the broadcast is sent.
                dispatchEvent(event)
                val intent = Intent(event.actionName).putExtra(BCUiEvent.EXTRAS_KEY, event)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        }
    }

    private fun dispatchEvent(event: BCUiEvent) {
        // Dispatch goes by runtime type and the first matching branch wins, so an event
        // implementing two listed interfaces reaches only the earlier subject. An event matching
        // no branch is dropped silently.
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

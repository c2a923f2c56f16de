/*
 * Declares the SDK's internal event bus: fourteen typed Observable streams, one for each screen or
 * service, all fed through the single post method.
 */
package at.privatra.sdk.ui.business.notification

import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEvent
import at.privatra.sdk.ui.features.card.BCUiCardViewEvent
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewEvent
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEvent
import at.privatra.sdk.ui.features.pin.BCUiPinViewEvent
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEvent
import at.privatra.sdk.ui.features.prisano.product.ChooseProductViewEvent
import at.privatra.sdk.ui.features.scan.BCUiScanViewEvent
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEvent
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEvent
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEvent
import at.privatra.sdk.ui.features.webview.BCUiWebViewEvent
import at.privatra.sdk.ui.presentation.viewservices.dialog.DialogEvent
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEvent
import io.reactivex.Observable

/**
 * Exposes a separate observable stream for each view or flow. post accepts any BCUiEvent.
 */
internal interface NotificationRepository {
    /**
     * These are typed as plain Observables, so through this interface subscribers can only listen,
     * and events enter only through post.
     */
    val prisanoViewEvent: Observable<BCUiPrisanoViewEvent>
    val bottomSheetViewEvent: Observable<BottomSheetViewEvent>
    val cardViewEvent: Observable<BCUiCardViewEvent>
    val chooseProductViewEvent: Observable<ChooseProductViewEvent>
    /**
     * The dialog and navigation event types come from the presentation view service packages
     * rather than the feature packages.
     */
    val dialogEvent: Observable<DialogEvent>
    val genericChooserViewEvent: Observable<GenericChooserViewEvent>
    val navigationEvent: Observable<NavigationEvent>
    val paymentViewEvent: Observable<BCUiPaymentViewEvent>
    val pinViewEvent: Observable<BCUiPinViewEvent>
    val scanViewEvent: Observable<BCUiScanViewEvent>
    val settingsViewEvent: Observable<BCUiSettingsViewEvent>
    val tutorialEvent: Observable<BCUiTutorialEvent>
    val vasWebViewEvent: Observable<BCUiVasWebViewEvent>
    val webViewEvent: Observable<BCUiWebViewEvent>

    /**
     * This is the one entry point for every stream; which stream a given event reaches is decided
     * by the implementation.
     */
    fun post(event: BCUiEvent)
}

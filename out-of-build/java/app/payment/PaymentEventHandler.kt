/*
 * Serves as a one-argument callback for several event streams of a payment view model. The caseId
 * fixes which stream an instance serves, and so what type item is cast to. Each branch filters for
 * the event kinds it acts on and forwards them to view model methods, navigationSource or
 * notificationRepository. In the branches that cast to a nullable type, null and unmatched kinds
 * do nothing, and some branches ignore item entirely. Instances also create each other: case 10
 * subscribes a case-9 handler, and PaymentDeferredAction's case 1 subscribes a case-4 handler.
 */
package app.payment

import androidx.lifecycle.viewModelScope
import app.functions.BottomSheetEventFunctions
import at.privatra.sdk.token.BCLog
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnOnboardingStarted
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEvent
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnError
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnRequestPayment
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnSuccess
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEvent
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEventOnClose
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceCancelled
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnOverlayMiniAppResult
import at.privatra.sdk.ui.features.card.BCUiCardViewEvent
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCancelOnboarding
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCardChanged
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnDeleteAccount
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadDeepLink
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadExternal
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadInternal
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnboarding
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnReloadBarcode
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnScanClicked
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnSettingsClicked
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnWarningClicked
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnOpenPinView
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.features.scan.BCUiScanViewEvent
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnBluetoothButton
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnClose
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnError
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnScan
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEvent
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEventOnLoad
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEventOnOnboardingClicked
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEvent
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnClose
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnError
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnLoad
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOverlayWebView
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnPayment
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnScanner
import at.privatra.sdk.ui.features.webview.BCUiWebViewEvent
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnClose
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnError
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DismissBottomSheets
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEvent
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEventForPaymentView
import at.privatra.sdk.ui.presentation.viewservices.navigation.RootNavigationRequest
import at.privatra.sdk.ui.utils.rx.subscribeIO
import kotlinx.coroutines.launch

/*
 * Handles the events of the payment view model; caseId selects the event stream served.
 */
class PaymentEventHandler(
    private val viewModel: BCUiPaymentViewModel,
    private val caseId: Int
) : (Any?) -> Unit {

    override fun invoke(item: Any?) {
        when (caseId) {
            0 -> {
                // The nullable cast lets a null item through to the is-check, which drops it. An
                // item that is not a NavigationEvent throws ClassCastException here.
                val event = item as NavigationEvent?
                if (event is NavigationEventForPaymentView) {
                    // Only NavigationEventForPaymentView carries a request that is forwarded;
                    // other navigation events are dropped.
                    viewModel.navigationSource.raise(event.navigationRequest)
                }
            }
            // Cases 1 and 2 ignore item, so any emission on their stream triggers the call.
            1 -> viewModel.dismissOverlayViews()
            2 -> viewModel.settingsRepository.clearUrlScheme()
            3 -> {
                // The cast is to a non-null List, so a null item throws. The element type is not
                // checked at runtime, so a wrong element type fails only when first() is passed
                // on.
                val accounts = item as List<BCUiPayableAccount>
                BCLog.d("MCOMMERCE", "Payableaccounts changed " + accounts.size)
                // For example, a list of three accounts logs "changed 3" and selects the account
                // at index 0, and the other two are ignored. An empty list only logs.
                if (accounts.isNotEmpty()) {
                    BCLog.d("MCOMMERCE", "Payableaccounts Start mcommerce")
                    viewModel.selectPayableAccount(accounts.first())
                }
            }
            4 -> {
                // Case 4 is the handler that PaymentDeferredAction's case 1 subscribes to
                // payableAccounts, and it behaves the same as case 3.
                val accounts = item as List<BCUiPayableAccount>
                BCLog.d("MCOMMERCE", "Payableaccounts changed " + accounts.size)
                if (accounts.isNotEmpty()) {
                    BCLog.d("MCOMMERCE", "Payableaccounts Start mcommerce")
                    viewModel.selectPayableAccount(accounts.first())
                }
            }
            5 -> {
                val event = item as BCUiPrisanoViewEvent?
                if (
                    event is BCUiPrisanoViewEventOnSuccess ||
                    event is BCUiPrisanoViewEventOnError ||
                    event is BCUiPrisanoViewEventOnRequestPayment
                ) {
                    // Any of the three outcomes dismisses the bottom sheets first, then raises
                    // root navigation. Other prisano events are ignored.
                    viewModel.navigationSource.raise(DismissBottomSheets)
                    viewModel.navigationSource.raise(RootNavigationRequest(true))
                }
            }
            6 -> {
                val event = item as BottomSheetViewEvent?
                if (event is BottomSheetViewEventOnClose) {
                    // Closing the card chooser sheet posts the m-commerce cancel event only while
                    // mCommerceStarted is false. After m-commerce has started, closing the sheet
                    // does nothing.
                    if (event.tag == "TAG_MCOMMERCE_CARD_CHOOSER") {
                        if (!viewModel.mCommerceStarted) {
                            viewModel.notificationRepository.post(BCUICardViewEventOnMCommerceCancelled)
                        }
                    } else if (!viewModel.pinRepository.updateLockState()) {
                        // For every close whose tag differs, updateLockState is called first, and
                        // cards are reloaded only when it returns false.
                        viewModel.cardRepository.reloadCards()
                    }
                }
            }
            7 -> {
                // This when is a statement without an else, so null and any card event kind not
                // listed fall through with no effect.
                val event = item as BCUiCardViewEvent?
                when (event) {
                    is BCUiCardViewEventOnLoadInternal -> {
                        viewModel.openBottomSheetWebView(event.title, event.url)
                    }
                    is BCUiCardViewEventOnLoadExternal -> {
                        viewModel.openExternalBrowser(event.url)
                    }
                    is BCUiCardViewEventOnLoadDeepLink -> {
                    }
                    // Singleton events are matched by equality rather than is. A new open-pin-view
                    // event instance is posted each time.
                    BCUiCardViewEventOnReloadBarcode -> {
                        viewModel.notificationRepository.post(BCUiPaymentViewEventOnOpenPinView())
                    }
                    BCUiCardViewEventOnScanClicked -> viewModel.openScanner.invoke()
                    // The settings menu loads in a coroutine in viewModelScope, so it is cancelled
                    // when the view model is cleared.
                    BCUiCardViewEventOnSettingsClicked -> viewModel.viewModelScope.launch(
                        block = LoadSettingsMenuCoroutine(viewModel)
                    )
                    is BCUiCardViewEventOnWarningClicked -> {
                    }
                    is BCUiCardViewEventOnDeleteAccount -> {
                        // Deleting an account reads its texts with getCustomString, while
                        // cancelling onboarding below uses plain getString. Both open the same
                        // card deletion dialog for the event's cardId.
                        viewModel.openDeleteCardDialog(
                            event.cardId,
                            viewModel.context.getCustomString(R.string.bcui_account_delete_title),
                            viewModel.context.getCustomString(R.string.bcui_account_delete_message),
                            viewModel.context.getCustomString(R.string.bcui_account_delete_button_confirm)
                        )
                    }
                    is BCUiCardViewEventOnCancelOnboarding -> {
                        viewModel.openDeleteCardDialog(
                            event.cardId,
                            viewModel.context.getString(R.string.bcui_onboarding_cancel_title),
                            viewModel.context.getString(R.string.bcui_onboarding_cancel_message),
                            viewModel.context.getString(R.string.bcui_onboarding_cancel_button_confirm)
                        )
                    }
                    is BCUiCardViewEventOnCardChanged -> {
                        // Pushes the newly shown card's id into the currentCardId relay.
                        viewModel.currentCardId.accept(event.cardId)
                    }
                    is BCUICardViewEventOnOverlayMiniAppResult -> {
                        viewModel.processResult(95, event.resultUrl, null, null)
                    }
                }
            }
            8 -> {
                val event = item as BCUiScanViewEvent?
                when (event) {
                    // The overlays are dismissed before the back navigation is raised.
                    BCUiScanViewEventOnClose -> {
                        viewModel.dismissOverlayViews()
                        viewModel.navigationSource.raise(BackNavigationRequest())
                    }
                    // Bluetooth connection is requested with a null argument.
                    BCUiScanViewEventOnBluetoothButton -> viewModel.requestBluetoothConnection(null)
                    is BCUiScanViewEventOnScan -> {
                        // The scanned code is processed before navigating back, so processing
                        // starts while the scanner is still the current screen.
                        viewModel.processCode(event.code)
                        viewModel.navigationSource.raise(BackNavigationRequest())
                    }
                    is BCUiScanViewEventOnError -> {
                        // Scan errors open the error dialog without setting withBackStack, unlike
                        // the web view errors in the last branch.
                        viewModel.openBottomSheetDialog(errorType = event.errorType)
                    }
                }
            }
            9 -> {
                // Case 9 ignores item and always posts two events in order: the card onboarding
                // event, then the tracking event. It is the subscriber that case 10 creates.
                viewModel.notificationRepository.post(BCUiCardViewEventOnOnboarding())
                viewModel.notificationRepository.post(BCUiTrackingEventOnOnboardingStarted)
            }
            10 -> {
                val event = item as BCUiSettingsViewEvent?
                when (event) {
                    is BCUiSettingsViewEventOnLoad -> {
                        viewModel.openBottomSheetWebView(event.title, event.url)
                    }
                    is BCUiSettingsViewEventOnOnboardingClicked -> {
                        // The subscription is kept in viewModel.disposables, so it lives as long
                        // as that collection. It is made before DismissBottomSheets is raised
                        // below, so bottom sheet events emitted from that point on pass through
                        // the chain to the case-9 handler.
                        viewModel.disposables.add(
                            ud.k_2(
                                ud.n(
                                    viewModel.notificationRepository.bottomSheetViewEvent,
                                    BottomSheetEventFunctions(11),
                                    0
                                ),
                                1
                            ).subscribeIO(PaymentEventHandler(viewModel, 9))
                        )
                        viewModel.navigationSource.raise(DismissBottomSheets)
                    }
                }
            }
            11 -> {
                // Singleton events are compared with ==, and events that carry data are matched
                // with is. A null event matches no branch.
                val event = item as BCUiVasWebViewEvent?
                if (event == BCUiVasWebViewEventOnClose) {
                    viewModel.dismissOverlayViews()
                } else if (event is BCUiVasWebViewEventOnPayment) {
                    viewModel.processMiniAppData(event.paymentParams, event.isOverlayWebView)
                } else if (event is BCUiVasWebViewEventOnLoad) {
                    // loadExternal decides between the system browser and an in-app bottom sheet
                    // web view. The bottom sheet is given only the url.
                    if (event.loadExternal) {
                        viewModel.openExternalBrowser(event.url)
                    } else {
                        viewModel.openBottomSheetWebView(url = event.url)
                    }
                } else if (event is BCUiVasWebViewEventOnOverlayWebView) {
                    // The mini app opens as an overlay web view using the event's url, title,
                    // height percentage and options.
                    viewModel.openMiniAppWebView(
                        event.url, event.title, event.heightInPercent, event.options
                    )
                } else if (event == BCUiVasWebViewEventOnScanner) {
                    viewModel.openScanner.invoke()
                } else if (event is BCUiVasWebViewEventOnError) {
                    // Sets the error flag to true. Nothing in this handler sets it back to false.
                    viewModel.isVasWebViewError.accept(true)
                }
            }
            else -> {
                // Every caseId outside 0 to 11, including negative values, treats item as a web
                // view event. Any other type throws ClassCastException.
                when (val event = (item as BCUiWebViewEvent?)) {
                    is BCUiWebViewEventOnError -> {
                        // Web view errors open the error dialog with withBackStack set to true.
                        viewModel.openBottomSheetDialog(errorType = event.errorType, withBackStack = true)
                    }
                    BCUiWebViewEventOnClose -> viewModel.dismissOverlayViews()
                }
            }
        }
    }
}

/*
 * Dispatches one view-model action for each caseIndex. Indexes 0 to 2 ignore the argument and run
 * fixed navigation or dialog steps. Indexes 3 to 6 and else cast the argument to the event type of
 * the payment, PIN, settings, tutorial or web view screen and map each event to a call on
 * BCUiPrivatraViewModel. The cast is unchecked, so a value of the wrong type, or null, for a given
 * index fails with an exception. Every path returns Unit.
 */
package privatra.viewmodel.lambdas

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraViewModel
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEvent
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnOpenPinView
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnSdkResetClicked
import at.privatra.sdk.ui.features.pin.BCUiPinViewEvent
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnBiometrics
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinChanged
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinForgot
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerifiedWithBiometrics
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnShowPinInfo
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEvent
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEventOnLoad
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEvent
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEventOnExternalBrowser
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEventOnInternalBrowser
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEventOnSkip
import at.privatra.sdk.ui.features.webview.BCUiWebViewEvent
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnError
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.ExternalBrowserRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.RootNavigationRequest

class ViewModelEventHandler(val viewModel: BCUiPrivatraViewModel, val caseIndex: Int) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        when (caseIndex) {
            0 -> {
                viewModel.navigationRequestSource.raise(RootNavigationRequest())
            }
            1 -> {
                // Case 1 hides the progress indicator first, then opens the reset-success dialog.
                viewModel.progressService?.progressVisible?.accept(false)
                viewModel.openResetSdkSuccessDialog()
            }
            2 -> viewModel.toFirstView()
            3 -> when (val event = value as BCUiPaymentViewEvent) {
                is BCUiPaymentViewEventOnOpenPinView -> {
                    // The PIN store is locked only for plain PIN entry. For example,
                    // changePin=false and useBiometrics=false locks the store, then calls
                    // toPinView(false, false), while changePin=true skips the lock.
                    if (!event.changePin && !event.useBiometrics) {
                        viewModel.pinRepository.lock()
                    }
                    viewModel.toPinView(event.changePin, event.useBiometrics)
                }
                // A reset click only opens the reset dialog; this branch does not perform the
                // reset itself.
                BCUiPaymentViewEventOnSdkResetClicked -> viewModel.openResetSdkDialog()
            }
            4 -> when (val event = value as BCUiPinViewEvent) {
                BCUiPinViewEventOnPinForgot -> {
                    // Forgot-PIN opens a web view with a localized title and a URL read through
                    // getCustomString, while the why-PIN info below passes a null title.
                    viewModel.openWebView(
                        viewModel.applicationContext.getString(R.string.bcui_pinview_forgotPin_title),
                        viewModel.applicationContext.getCustomString(R.string.bcui_pinview_forgotPin_url)
                    )
                }
                BCUiPinViewEventOnShowPinInfo -> {
                    viewModel.openWebView(null, viewModel.applicationContext.getCustomString(R.string.bcui_numberpad_whypin_url))
                }
                BCUiPinViewEventOnPinCreated -> {
                    viewModel.toTutorialView()
                }
                BCUiPinViewEventOnPinChanged -> {
                    // After a PIN change, the handler navigates back with the flag set to true
                    // instead of opening a new view.
                    viewModel.navigationRequestSource.raise(BackNavigationRequest(true))
                }
                // Both verification outcomes, with and without biometrics, lead to the payment
                // view.
                BCUiPinViewEventOnPinVerifiedWithBiometrics, BCUiPinViewEventOnPinVerified -> {
                    viewModel.toPaymentView()
                }
                // The biometrics event itself triggers nothing here.
                BCUiPinViewEventOnBiometrics -> { }
            }
            5 -> {
                when (val event = value as BCUiSettingsViewEvent) {
                    is BCUiSettingsViewEventOnLoad -> {
                        // A settings load event opens its title and URL in the in-app web view.
                        viewModel.openWebView(event.title, event.url)
                    }
                }
            }
            6 -> when (val event = value as BCUiTutorialEvent) {
                is BCUiTutorialEventOnExternalBrowser -> {
                    // Tutorial links open in an external browser through a navigation request or
                    // in the in-app web view, depending on the event subtype.
                    viewModel.navigationRequestSource.raise(ExternalBrowserRequest(event.url))
                }
                is BCUiTutorialEventOnInternalBrowser -> {
                    viewModel.openWebView(event.title, event.url)
                }
                BCUiTutorialEventOnSkip -> {
                    // Skipping the tutorial leads to the payment view, the same destination as PIN
                    // verification.
                    viewModel.toPaymentView()
                }
            }
            else -> {
                // Any other index, including a negative one, treats the value as a web view event,
                // and an error opens the error screen with its type and true.
                when (val event = value as BCUiWebViewEvent) {
                    is BCUiWebViewEventOnError -> {
                        viewModel.openError(event.errorType, true)
                    }
                }
            }
        }
        return Unit
    }
}

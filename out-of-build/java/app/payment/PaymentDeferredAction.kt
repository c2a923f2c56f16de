/*
 * Runs one of several no-argument actions on a payment view model, and the caseId given to the
 * constructor picks the branch on each invoke. The branches post onboarding notifications, raise
 * scan navigation, request camera permission or dismiss overlay views. Any caseId not listed also
 * dismisses overlays.
 */
package app.payment

import at.privatra.sdk.token.BCLog
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnOnboardingStarted
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOnboarding
import at.privatra.sdk.ui.presentation.viewservices.navigation.ScanNavigationRequest

/*
 * Deferred actions of the payment view model; caseId selects the action run.
 */
class PaymentDeferredAction(
    private val viewModel: BCUiPaymentViewModel,
    private val caseId: Int
) : () -> Unit {

    override fun invoke() {
        when (caseId) {
            0 -> {
                viewModel.notificationRepository.post(BCUiVasWebViewEventOnOnboarding)
            }
            1 -> {
                BCLog.d("MCOMMERCE", "Payableaccounts subscribe")
                // Case 1 subscribes before it posts. The case-4 handler it subscribes selects the
                // first account of each non-empty list that payableAccounts emits.
                viewModel.cardRepository.payableAccounts.subscribe(PaymentEventHandler(viewModel, 4))
                viewModel.notificationRepository.post(BCUiVasWebViewEventOnOnboarding)
            }
            5 -> viewModel.navigationSource.raise(ScanNavigationRequest)
            // Case 6 hands the camera provider a case-5 action, which raises
            // ScanNavigationRequest. A null cameraProvider throws instead.
            6 -> viewModel.providerRepository.cameraProvider?.requestCameraPermission(
                PaymentDeferredAction(viewModel, 5),
                EventPredicates.BCUI_ERROR_HANDLER_4
            ) ?: throw Exception("Camera provider not set!")
            7 -> {
                viewModel.notificationRepository.post(BCUiVasWebViewEventOnOnboarding)
                viewModel.notificationRepository.post(BCUiTrackingEventOnOnboardingStarted)
            }
            2, 3, 4 -> viewModel.dismissOverlayViews()
            else -> viewModel.dismissOverlayViews()
        }
    }
}

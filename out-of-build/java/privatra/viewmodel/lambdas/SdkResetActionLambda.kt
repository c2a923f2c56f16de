/*
 * Wraps a view model and a case index as a no-argument function that runs one of four SDK-reset
 * steps, chosen by the index, and then returns Unit.
 */
package privatra.viewmodel.lambdas

import at.privatra.sdk.ui.features.privatra.BCUiPrivatraViewEventOnSdkReset
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraViewModel
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackBottomSheetNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DismissBottomSheets
import at.privatra.sdk.ui.presentation.viewservices.navigation.RootNavigationRequest

class SdkResetActionLambda(val viewModel: BCUiPrivatraViewModel, val caseIndex: Int) : () -> Any {

    override fun invoke(): Any {
        when (caseIndex) {
            // Case 0 dismisses the bottom sheets, and case 1 goes back one bottom sheet.
            0 -> viewModel.navigationRequestSource.raise(DismissBottomSheets)
            1 -> viewModel.navigationRequestSource.raise(BackBottomSheetNavigationRequest)
            2 -> {
                // Case 2 shows progress before resetting the PIN store. The null-safe calls skip
                // only the progress signal when there is no progress service, and the reset still
                // runs.
                viewModel.progressService?.progressVisible?.accept(true)
                viewModel.pinRepository.reset()
            }
            else -> {
                // Any other index, including a negative one, raises a root navigation request,
                // posts the reset event and then moves to the first view, in that order.
                viewModel.navigationRequestSource.raise(RootNavigationRequest())
                viewModel.notificationRepository.post(BCUiPrivatraViewEventOnSdkReset)
                viewModel.toFirstView()
            }
        }
        return Unit
    }
}

/*
 * Loads the tutorial while a progress indicator is shown, then routes the user. A tutorial with
 * pages goes to the tutorial screen; anything else goes to the payment view. On API 33 and above,
 * a notification permission request is raised before that move. The fetch goes to
 * TutorialFetchCoroutine through runWithProgress in the given scope, so a failure at either level
 * ends up as a null tutorial.
 */
package privatra.viewmodel.lambdas

import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraViewModel
import at.privatra.sdk.ui.presentation.viewservices.navigation.TutorialNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest
import at.privatra.sdk.ui.utils.coroutines.runWithProgress
import kotlinx.coroutines.CoroutineScope

class TutorialLoadCoroutine(private val viewModel: BCUiPrivatraViewModel) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val tutorial: BCTutorial? = try {
            viewModel.progressService?.progressVisible?.accept(true)
            runWithProgress(
                scope,
                null,
                3000L,
                operation = { TutorialFetchCoroutine(viewModel).invoke() }
            )
        } catch (e: Exception) {
            null
        } finally {
            // The finally block hides progress on every path: when the fetch succeeds, when it
            // returns null and when it throws.
            viewModel.progressService?.progressVisible?.accept(false)
        }

        // A null tutorial, null pages or an empty page list all fall through to the else branch.
        if (tutorial?.pages?.isNotEmpty() == true) {
            viewModel.navigationRequestSource.raise(TutorialNavigationRequest(tutorial))
        } else {
            // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU (API 33) on, so older
            // devices skip the request and go straight to the payment view.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // The permission result is mapped by NOTIFICATION_PERMISSION, which only logs it.
                viewModel.permissionRequestSource.raise(
                    PermissionRequest(
                        arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                        stateMapper = PermissionStateLambda.NOTIFICATION_PERMISSION
                    )
                )
            }
            viewModel.toPaymentView()
        }
    }
}

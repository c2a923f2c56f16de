/*
 * Runs verifyPinJob inside runWithProgress, passing the progress service's visibility, or null
 * when there is no service.
 */
package app.pin

import at.privatra.sdk.ui.features.pin.BCUiPinViewModel
import at.privatra.sdk.ui.utils.coroutines.runWithProgress
import kotlinx.coroutines.CoroutineScope

suspend fun BCUiPinViewModel.verifyPinWithProgress(scope: CoroutineScope, inputBytes: ByteArray) {
        runWithProgress(scope, progressService?.progressVisible) {
            verifyPinJob(inputBytes)
        }
}

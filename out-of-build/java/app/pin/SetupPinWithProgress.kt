/*
 * Runs setupPinJob through runWithProgress with the progress service's visibility, which is null
 * when progressService is null.
 */
package app.pin

import at.privatra.sdk.ui.features.pin.BCUiPinViewModel
import at.privatra.sdk.ui.utils.coroutines.runWithProgress
import kotlinx.coroutines.CoroutineScope

suspend fun BCUiPinViewModel.setupPinWithProgress(scope: CoroutineScope, pinBytes: ByteArray, hasBiometrics: Boolean) {
        runWithProgress(scope, progressService?.progressVisible) {
            setupPinJob(pinBytes, hasBiometrics)
        }
}

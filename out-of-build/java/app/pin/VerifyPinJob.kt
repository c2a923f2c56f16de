/*
 * Unlocks with the entered bytes; on success, a PIN change keeps the bytes and switches to the
 * setup view model, otherwise the bytes are cleared and pin-verified is posted.
 */
package app.pin

import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.pin.BCUiPinViewModel

suspend fun BCUiPinViewModel.verifyPinJob(inputBytes: ByteArray) {
        val success = pinRepository.unlock(inputBytes, changingPin, useBiometrics = withBiometrics)

        if (!success) return

        if (changingPin) {
            pinData = inputBytes
            pinViewModel.accept(pinSetupViewModel)
        } else {
            pinData = null
            notificationRepository.post(BCUiPinViewEventOnPinVerified)
        }
}

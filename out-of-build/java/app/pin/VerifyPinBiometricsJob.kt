/*
 * Attempts a biometric unlock for the given activity and posts the biometrics-verified event only
 * on success; exceptions are swallowed, so a failure produces no event.
 */
package app.pin

import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerifiedWithBiometrics
import at.privatra.sdk.ui.features.pin.BCUiPinViewModel

suspend fun BCUiPinViewModel.verifyPinBiometricsJob(activity: FragmentActivity) {
        try {
            val successful = pinRepository.unlockWithBiometrics(activity)
            if (!successful) return

            notificationRepository.post(BCUiPinViewEventOnPinVerifiedWithBiometrics)

        } catch (exception: Exception) {
            // Biometric unlock failures are ignored
        }
}

/*
 * Stores the new PIN through the repository, then posts the pin-created and wallet-generated
 * events; a failure in either step goes to handleError.
 */
package app.pin

import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnWalletGenerated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewModel

suspend fun BCUiPinViewModel.setupPinJob(pinBytes: ByteArray, hasBiometrics: Boolean) {
    try {
        pinRepository.setupPin(pinBytes, hasBiometrics)
    } catch (ex: Exception) {
        handleError(ex)
        // Returning here means no events are posted when storing the PIN fails.
        return
    }
    try {
        notificationRepository.post(BCUiPinViewEventOnPinCreated)
        notificationRepository.post(BCUiTrackingEventOnWalletGenerated)
    } catch (ex: Exception) {
        handleError(ex)
    }
}

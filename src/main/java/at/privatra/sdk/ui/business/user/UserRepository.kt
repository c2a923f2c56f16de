package at.privatra.sdk.ui.business.user

import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode

/**
 * The user's stored preferences: sound, vibration, PIN handling and biometrics.
 */
interface UserRepository {
    var canPlaySound: Boolean
    var canVibrate: Boolean
    var pinHandlingMode: BCUiPinHandlingMode
    val pinVerificationEnabled: Boolean
    var useBiometrics: Boolean

    /**
     * Forgets the stored preferences, so each reads its default again.
     */
    fun reset()
}

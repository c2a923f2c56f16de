package at.privatra.sdk.ui.business.models

/**
 * Configuration for the PinView
 *
 * @param pinLength The PIN length
 * @param useBiometrics Enable biometrics
 * @param numberOfMaxUnlockAttempts The maximum number of invalid unlock attempts.
 */
data class PinViewConfig(
    val pinLength: PinLength,
    val useBiometrics: Boolean,
    val numberOfMaxUnlockAttempts: Int
)

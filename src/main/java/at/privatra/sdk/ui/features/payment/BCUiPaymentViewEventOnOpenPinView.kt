/*
 * Payment event of type ALL that requests the PIN view, with change-PIN and biometrics flags both
 * defaulting to false.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiPaymentViewEventOnOpenPinView(
    val changePin: Boolean = false,
    val useBiometrics: Boolean = false
) : BCUiPaymentViewEvent(
    BCUiEventType.ALL
)

/*
 * Internal singleton event; BCUiPinViewModel answers it by starting biometric unlock.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal object BCUiPinViewEventOnBiometrics : BCUiPinViewEvent(BCUiEventType.INTERNAL)

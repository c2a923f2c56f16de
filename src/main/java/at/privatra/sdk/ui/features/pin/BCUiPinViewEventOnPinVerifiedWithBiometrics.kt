/*
 * Singleton event posted by BCUiPinViewModel after biometric unlock succeeds.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

object BCUiPinViewEventOnPinVerifiedWithBiometrics : BCUiPinViewEvent(BCUiEventType.ALL)

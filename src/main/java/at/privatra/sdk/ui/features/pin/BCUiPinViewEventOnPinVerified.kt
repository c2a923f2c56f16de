/*
 * Singleton event posted by BCUiPinViewModel after a correct PIN unlock.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

object BCUiPinViewEventOnPinVerified : BCUiPinViewEvent(BCUiEventType.ALL)

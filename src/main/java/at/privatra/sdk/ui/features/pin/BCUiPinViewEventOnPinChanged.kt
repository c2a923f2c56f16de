/*
 * Singleton event posted by BCUiPinViewModel after changePin succeeds.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

object BCUiPinViewEventOnPinChanged : BCUiPinViewEvent(BCUiEventType.ALL)

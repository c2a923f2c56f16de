/*
 * Singleton event posted by BCUiPinViewModel once a new PIN is stored.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

object BCUiPinViewEventOnPinCreated : BCUiPinViewEvent(BCUiEventType.ALL)

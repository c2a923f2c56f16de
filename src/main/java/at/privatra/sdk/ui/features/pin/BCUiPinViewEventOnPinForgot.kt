/*
 * Singleton pin view event of type ALL with the shared action name.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEventType

object BCUiPinViewEventOnPinForgot : BCUiPinViewEvent(BCUiEventType.ALL)

/*
 * Sealed base for all pin screen events: each subclass hands its event type to BCUiEvent and
 * reports one shared action name.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

sealed class BCUiPinViewEvent constructor(
    type: BCUiEventType
) : BCUiEvent(type) {
    companion object {
        val actionName: String = "BCUiPinViewEvent"
    }

    override val actionName: String = Companion.actionName
}

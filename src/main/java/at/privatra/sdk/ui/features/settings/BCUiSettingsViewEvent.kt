/*
 * Base for settings view tracking events: the action name is fixed to the companion constant, so
 * subclasses differ only by event type and payload.
 */
package at.privatra.sdk.ui.features.settings

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Base class representing a settings fragment view tracking event
 */
sealed class BCUiSettingsViewEvent(type: BCUiEventType) : BCUiEvent(type) {
    private val name: String = BCUiSettingsViewEvent.actionName

    override val actionName: String
        get() = name

    companion object {
        val actionName: String = "BCUiSettingsViewEvent"
    }
}

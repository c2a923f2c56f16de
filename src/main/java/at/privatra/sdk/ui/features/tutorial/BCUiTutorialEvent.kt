package at.privatra.sdk.ui.features.tutorial

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Base of the events of this screen; NotificationRepository relays them to the screen's stream.
 */
sealed class BCUiTutorialEvent(type: BCUiEventType) : BCUiEvent(type) {
    override val actionName: String = Companion.actionName

    companion object {
        val actionName: String = "BCUiTutorialEvent"
    }
}

package at.privatra.sdk.ui.features.prisano

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * View event called by the UI component to indicate a major flow result.
 */
sealed class BCUiPrisanoViewEvent(type: BCUiEventType) : BCUiEvent(type) {

    /**
     * All subtypes share one action name; receivers tell events apart by their class.
     */
    override val actionName: String = BCUiPrisanoViewEvent.actionName

    companion object {
        val actionName: String = "BCUiPrisanoViewEvent"
    }
}

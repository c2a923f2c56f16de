/*
 * Sealed base for navigation events. Every instance reports the same action name, TYPE_NAME, and
 * the companion property exposes that name without needing an instance.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

sealed class NavigationEvent(type: BCUiEventType) : BCUiEvent(type) {

    override val actionName = TYPE_NAME

    companion object {
        const val TYPE_NAME = "NavigationEvent"

        val actionName: String
            get() = TYPE_NAME
    }
}

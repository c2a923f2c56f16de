/*
 * Base type for the bottom sheet's notification events. Every subclass reports the same action
 * name, which getActionName also returns without an instance.
 */
package at.privatra.sdk.ui.features.bottomsheet

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

sealed class BottomSheetViewEvent(type: BCUiEventType) : BCUiEvent(type) {
    override val actionName: String = ACTION_NAME

    companion object {
        private const val ACTION_NAME = "BottomSheetViewEvent"

        fun getActionName(): String {
            return ACTION_NAME
        }
    }
}

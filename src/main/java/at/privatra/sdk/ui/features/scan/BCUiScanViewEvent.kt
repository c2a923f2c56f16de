/*
 * Sealed base for scan screen events, where every subclass shares the companion's fixed action
 * name, which can also be read without an instance.
 */
package at.privatra.sdk.ui.features.scan

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

sealed class BCUiScanViewEvent(type: BCUiEventType) : BCUiEvent(type) {
    override val actionName: String = getActionName()

    companion object {
        fun getActionName(): String = "BCUiScanViewEvent"
    }
}

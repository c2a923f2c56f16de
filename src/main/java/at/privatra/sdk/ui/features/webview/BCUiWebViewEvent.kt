/*
 * Base type for web view events posted through the notification repository, giving each subclass
 * the shared action name "BCUiWebViewEvent".
 */
package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

sealed class BCUiWebViewEvent(
    type: BCUiEventType
) : BCUiEvent(type) {
    /** @exclude */
    companion object {
        /** @exclude */
        val actionName: String = "BCUiWebViewEvent"
    }

    /** @exclude */
    override val actionName = BCUiWebViewEvent.actionName
}

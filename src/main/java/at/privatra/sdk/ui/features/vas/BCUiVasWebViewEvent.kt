/*
 * Sealed base for VAS web view events; every subclass reports the same action name, taken from the
 * companion constant.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

sealed class BCUiVasWebViewEvent(type: BCUiEventType) : BCUiEvent(type) {
    override val actionName: String = Companion.actionName

    companion object {
        val actionName: String = "BCUiVasWebViewEvent"
    }
}

/*
 * Base for dialog UI events: subclasses pass their event type and share the fixed action name held
 * in the companion.
 */
package at.privatra.sdk.ui.presentation.viewservices.dialog

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

internal sealed class DialogEvent(type: BCUiEventType) :
    BCUiEvent(type) {
    companion object {
        val actionName: String = "DialogEvent"
    }

    override val actionName: String = DialogEvent.actionName
}

/*
 * Base for chooser screen events. Every subclass reports one shared action name, which the
 * companion also exposes without needing an event instance.
 */
package at.privatra.sdk.ui.features.genericchooser

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

internal sealed class GenericChooserViewEvent(type : BCUiEventType) : BCUiEvent(type) {

    internal companion object {
        private val DEFAULT_ACTION_NAME = "GenericChooserViewEvent"

        val actionName : String
            get() = DEFAULT_ACTION_NAME
    }
    override val actionName : String = DEFAULT_ACTION_NAME
}

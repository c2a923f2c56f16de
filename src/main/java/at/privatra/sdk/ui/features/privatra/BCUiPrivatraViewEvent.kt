/*
 * Base for Privatra screen events. Each subclass passes its event type to BCUiEvent and reports
 * one fixed action name, which getActionName also returns without needing an instance.
 */
package at.privatra.sdk.ui.features.privatra

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

abstract class BCUiPrivatraViewEvent internal constructor(type: BCUiEventType) : BCUiEvent(type) {

    override val actionName: String = TAG

    internal companion object {
        private val TAG = "BCUiPrivatraViewEvent"

        /**
         * Returns [TAG]
         */
        fun getActionName(): String = TAG
    }
}

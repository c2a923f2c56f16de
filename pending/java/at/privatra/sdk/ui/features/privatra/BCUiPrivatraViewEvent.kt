package at.privatra.sdk.ui.features.privatra

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Every subclass reports the same action name, whether asked through the instance or through the
 * companion.
 */
internal abstract class BCUiPrivatraViewEvent(type: BCUiEventType) : BCUiEvent(type) {

    private val actionName = TAG

    override fun getActionName(): String = actionName

    internal companion object {
        private val TAG = "BCUiPrivatraViewEvent"

        /**
         * Returns [TAG]
         */
        fun getActionName(): String = TAG
    }
}

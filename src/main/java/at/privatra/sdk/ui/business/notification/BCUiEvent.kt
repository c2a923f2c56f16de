/*
 * Base for UI events: Serializable so an event fits into Intent extras, with INTERNAL routing
 * unless the subclass passes another type.
 */
package at.privatra.sdk.ui.business.notification

import java.io.Serializable

abstract class BCUiEvent(
    internal val eventType: BCUiEventType = BCUiEventType.INTERNAL
) : Serializable {

    abstract val actionName: String

    companion object {
        const val EXTRAS_KEY = "DATA"
    }
}

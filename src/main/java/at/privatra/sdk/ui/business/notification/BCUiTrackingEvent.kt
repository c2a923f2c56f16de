/*
 * Gives tracking events the fixed action name "BCUiTrackingEvent" plus a routing type chosen by
 * the subclass.
 */
package at.privatra.sdk.ui.business.notification

abstract class BCUiTrackingEvent(type: BCUiEventType) : BCUiEvent(type) {

    override val actionName: String = Companion.actionName

    companion object{
        val actionName: String = "BCUiTrackingEvent"
    }
}

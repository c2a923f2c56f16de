/*
 * Sealed base for payment-screen events, where each subclass fixes its event type and all share
 * one companion action name.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

internal sealed class BCUiPaymentViewEvent(type: BCUiEventType) : BCUiEvent(type) {

    override val actionName: String = BCUiPaymentViewEvent.actionName

    companion object {
        val actionName: String = "BCUiPaymentViewEvent"
    }

}

/*
 * Base of the product-grid events; every subclass reports the same actionName, which can also be
 * read from the companion without an instance.
 */
package at.privatra.sdk.ui.features.prisano.product

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

internal sealed class ChooseProductViewEvent(
    type: BCUiEventType,
) : BCUiEvent(type) {

    override val actionName: String = Companion.actionName

    companion object {
        val actionName: String = "ChooseProductViewEvent"
    }
}

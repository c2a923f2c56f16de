/*
 * Event posted when a product in the grid is tapped; it carries that product and has type
 * INTERNAL.
 */
package at.privatra.sdk.ui.features.prisano.product

import at.privatra.sdk.bluetooth.BCVendingMachineProduct
import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class ChooseProductViewEventOnSelected(
    val product: BCVendingMachineProduct,
) : ChooseProductViewEvent(BCUiEventType.INTERNAL)

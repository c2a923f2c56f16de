/*
 * Extension helpers that attach the repository callbacks to a BCVendingMachine and convert it to
 * the UI VendingMachine.
 */
package at.privatra.sdk.ui.business.prisano

import at.privatra.sdk.bluetooth.BCVendingMachine

/**
 * Sets the connection and product callbacks of this vending machine
 */
internal fun BCVendingMachine.setCallbacks(
    connectionCallback: BCVendingMachine.BCVendingMachineConnectionCallback,
    productCallBack: BCVendingMachine.BCVendingMachineProductCallback
) {
    setConnectionCallback(connectionCallback)
    setProductCallback(productCallBack)
}

internal fun BCVendingMachine.toVendingMachine() = VendingMachine(
    id = ssid.orEmpty(),
    title = name,
    products = products,
    currency = currency
)

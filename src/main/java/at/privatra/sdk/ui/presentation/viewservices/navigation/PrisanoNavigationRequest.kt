/*
 * Navigation request with a required title and an optional vending machine SSID.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class PrisanoNavigationRequest(
    val title: String,
    val vendingMachineSsid: String? = null
) : NavigationRequest()

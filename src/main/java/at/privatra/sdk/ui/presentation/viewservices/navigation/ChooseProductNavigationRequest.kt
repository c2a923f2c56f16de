/*
 * Navigation request carrying the VendingMachine to choose a product from.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.business.prisano.VendingMachine

class ChooseProductNavigationRequest(
    val machine: VendingMachine
) : NavigationRequest()

/*
 * A single shared request that opens the payment screen or goes back to it.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

object PaymentNavigationRequest : NavigationRequest()

/*
 * Holds the URI string that the navigation service opens in the phone dialer.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class PhoneRequest(val url: String) : NavigationRequest()

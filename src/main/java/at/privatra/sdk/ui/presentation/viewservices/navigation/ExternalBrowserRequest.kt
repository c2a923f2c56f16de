/*
 * Navigation request holding the URL to open in an external browser.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class ExternalBrowserRequest(val url: String) : NavigationRequest()

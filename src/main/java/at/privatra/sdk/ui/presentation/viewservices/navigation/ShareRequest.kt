/*
 * Holds the text that is shared as text/html through the system chooser.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class ShareRequest(val content: String) : NavigationRequest()

/*
 * Navigation request holding a single URL string for mailto handling.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class MailtoRequest(val url: String) : NavigationRequest()

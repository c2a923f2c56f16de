/*
 * Carries a single URL string, stored as given, as a navigation request.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

internal class WebViewNavigationRequest(val url: String) : NavigationRequest()

/*
 * Navigation request object for the legal page, carrying no parameters.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

object LegalPageNavigationRequest : NavigationRequest()

/*
 * Navigation request that names the target to go back to.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class BackToNavigationRequest(val name: String) : NavigationRequest()

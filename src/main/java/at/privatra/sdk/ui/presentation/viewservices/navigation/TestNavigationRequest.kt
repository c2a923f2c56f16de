/*
 * A singleton request that carries no data; all uses share this one instance.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

internal object TestNavigationRequest : NavigationRequest()

/*
 * A single shared request that pushes the scan screen onto the back stack.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

object ScanNavigationRequest : NavigationRequest()

/*
 * Back navigation request with one flag, allowBackFromPin, defaulting to false.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class BackNavigationRequest(
    val allowBackFromPin: Boolean = false
) : NavigationRequest()

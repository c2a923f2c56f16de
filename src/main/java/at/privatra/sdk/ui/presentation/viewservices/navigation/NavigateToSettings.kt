package at.privatra.sdk.ui.presentation.viewservices.navigation

/**
 * Opens the system settings page of the app (permissions).
 */
object NavigateToSettings : NavigationRequest()

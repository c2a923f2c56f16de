package at.privatra.sdk.ui.presentation.viewservices.navigation

/**
 * Shows the PIN page.
 */
internal object ToMain : BCUINavigationRequestModel()

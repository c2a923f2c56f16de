package at.privatra.sdk.ui.presentation.viewservices.navigation

/**
 * Shows or hides the navigation bar of the bottom sheet that is open.
 */
class ChangePropertyOfCurrentBottomSheetRequest(val isNavigationBarVisible: Boolean) : NavigationRequest()

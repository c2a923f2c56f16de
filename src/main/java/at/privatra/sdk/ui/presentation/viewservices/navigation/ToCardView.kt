package at.privatra.sdk.ui.presentation.viewservices.navigation

/**
 * Shows the card page.
 */
internal object ToCardView : BCUINavigationRequestModel()

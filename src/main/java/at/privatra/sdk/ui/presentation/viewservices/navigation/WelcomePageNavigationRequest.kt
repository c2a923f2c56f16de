package at.privatra.sdk.ui.presentation.viewservices.navigation

/**
 * A singleton request that carries no data; all uses share this one instance.
 */
internal object WelcomePageNavigationRequest : NavigationRequest()

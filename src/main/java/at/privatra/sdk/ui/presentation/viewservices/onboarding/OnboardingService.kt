package at.privatra.sdk.ui.presentation.viewservices.onboarding

import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest

/**
 * Leads a new user to a card: the tutorial, then the onboarding web view of the token server.
 */
interface OnboardingService {
    /**
     * Asks the host's custom onboarding provider, if there is one, then opens the onboarding page.
     */
    fun startOnboarding()

    /**
     * Loads the tutorial and opens it through [navigationRequest]; without one, the payment view.
     */
    suspend fun showTutorial(navigationRequest: ViewRequestImpl<NavigationRequest>)
}

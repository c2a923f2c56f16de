/*
 * Carries the BCTutorial to show; a new request is built per navigation.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.token.BCTutorial

internal class TutorialNavigationRequest(val tutorial: BCTutorial) : NavigationRequest()

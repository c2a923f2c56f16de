/*
 * Requests the settings screen for the given card menu, pushed onto the back stack.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.token.BCCardMenu

class SettingsNavigationRequest(val cardMenu: BCCardMenu) : NavigationRequest()

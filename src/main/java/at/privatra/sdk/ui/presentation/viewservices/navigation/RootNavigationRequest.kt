/*
 * Pops back to the first back-stack entry, and also removes that entry when popInclusive is set.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class RootNavigationRequest(val popInclusive: Boolean = false) : NavigationRequest()

/*
 * Requests the PIN screen; both options are false when not given.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class PinNavigationRequest(val changePin: Boolean = false, val useBiometrics: Boolean = false) :
    NavigationRequest()

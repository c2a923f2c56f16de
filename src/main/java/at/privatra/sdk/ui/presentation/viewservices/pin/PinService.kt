package at.privatra.sdk.ui.presentation.viewservices.pin

import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest

/**
 * Routes to the first screen the wallet needs: welcome, legal terms or the PIN, or tells the host
 * app (which then handles the PIN itself).
 */
interface PinService {
    fun toFirstView(navigationRequest: ViewRequestImpl<NavigationRequest>, changePin: Boolean = false, useBiometrics: Boolean = false)
    fun toLegalOrPinView(navigationRequest: ViewRequestImpl<NavigationRequest>, changePin: Boolean = false, useBiometrics: Boolean = false)
    fun toPinView(navigationRequest: ViewRequestImpl<NavigationRequest>, changePin: Boolean = false, useBiometrics: Boolean = false)
}

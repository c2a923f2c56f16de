/*
 * Chooses where the PIN flow starts by raising a navigation request, or posts a notification
 * instead when the app handles the PIN itself. The three methods form a chain. toFirstView may
 * stop at the welcome page, and toLegalOrPinView may stop at the legal page. toPinView decides
 * between the PIN screen and notifications. changePin and useBiometrics pass down the chain
 * unchanged, and each step depends on config flags, the SDK state in the PIN repository and the
 * token manager singleton.
 */
package at.privatra.sdk.ui.presentation.viewservices.pin

import android.content.Context
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.pin.BCUIPinViewEventOnNeedsAuthentication
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.LegalPageNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.PinNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.WelcomePageNavigationRequest

internal class PinServiceImpl(context: Context,
                     private val notificationRepository: NotificationRepository,
                     private val userRepository: UserRepository,
                     private val settingsRepository: SettingsRepository,
                     private val pinRepository: PinRepository)
    : PinService {


    override fun toFirstView(navigationRequest: ViewRequestImpl<NavigationRequest>, changePin: Boolean, useBiometrics: Boolean) {
        // The welcome page shows only when it is enabled and the SDK is still new. For example,
        // with the page enabled but the state not SDK_NEW, control falls through to the legal
        // check.
        if (settingsRepository.getConfig().enableWelcomePage && pinRepository.sdkState == BCSdkState.SDK_NEW) {
            navigationRequest.raise(WelcomePageNavigationRequest)
        } else {
            toLegalOrPinView(navigationRequest, changePin, useBiometrics);
        }
    }

    override fun toLegalOrPinView(navigationRequest: ViewRequestImpl<NavigationRequest>, changePin: Boolean, useBiometrics: Boolean) {
        // The legal page shows when it is enabled and either the SDK is new or the token manager
        // returns a non-null legal value; otherwise control goes to the PIN step.
        if (settingsRepository.getConfig().enableLegalPage && (BCSdkState.SDK_NEW == pinRepository.sdkState || null != BCTokenManager.Instance.get().getLegal())) {
            navigationRequest.raise(LegalPageNavigationRequest)
        } else {
            toPinView(navigationRequest, changePin, useBiometrics)
        }
    }

    override fun toPinView(navigationRequest: ViewRequestImpl<NavigationRequest>, changePin: Boolean, useBiometrics: Boolean) {
        // With PIN verification enabled, the PIN screen receives both flags and no notification is
        // posted.
        if (userRepository.pinVerificationEnabled) {
            navigationRequest.raise(PinNavigationRequest(changePin, useBiometrics))
        } else {
            // The app handles the PIN here. An unlocked token whose state is not new posts the
            // event for the handling mode; any other mode posts nothing.
            if (BCTokenManager.Instance.get().isUnlocked && BCTokenManager.Instance.get().getState() != BCSdkState.SDK_NEW) {
                when (userRepository.pinHandlingMode) {
                    BCUiPinHandlingMode.PINCREATEDBYAPP -> notificationRepository.post(BCUiPinViewEventOnPinCreated)
                    BCUiPinHandlingMode.PINVERIFIEDBYAPP -> notificationRepository.post(BCUiPinViewEventOnPinVerified)
                    else -> {}
                }
            } else {
                // A locked or new token tells the app that authentication is needed.
                notificationRepository.post(BCUIPinViewEventOnNeedsAuthentication)
            }
        }
    }
}

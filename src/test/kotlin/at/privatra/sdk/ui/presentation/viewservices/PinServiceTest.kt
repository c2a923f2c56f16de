/*
 * Checks PinService.toPinView in two modes. By default it raises a PinNavigationRequest carrying
 * the changePin flag. Once the user repository's handling mode is PINVERIFIEDBYAPP, it raises no
 * screen and posts BCUIPinViewEventOnNeedsAuthentication to the NotificationRepository instead.
 */
package at.privatra.sdk.ui.presentation.viewservices

import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.pin.BCUIPinViewEventOnNeedsAuthentication
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.PinNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinServiceTest {

    @After
    fun stopSdk() = SdkStart.stop()

    @Test
    fun thePinRequestCarriesTheChangeModeAndTheHostsOwnPinHandlingHearsTheWalletIsLocked() {
        SdkStart.start(BCUiConfig(BCUiEnvironment.STAGING, sdkHost = "venue"))
        val koin = KoinContext.getKoin()
        val pins = koin.get<PinService>()
        val user = koin.get<UserRepository>()
        val requests = ViewRequestImpl<NavigationRequest>()
        // Test observers record from subscription on, so both toPinView calls below can be checked
        // together afterwards.
        val raised = requests.notifications.test()
        val pinEvents = koin.get<NotificationRepository>().pinViewEvent.test()

        // The first call runs with the default handling mode, before it is changed below.
        pins.toPinView(requests, changePin = true)
        user.pinHandlingMode = BCUiPinHandlingMode.PINVERIFIEDBYAPP
        pins.toPinView(requests)

        // single() also shows that the second call raised no navigation request.
        assertTrue((raised.values().single() as PinNavigationRequest).changePin)
        // the app verifies the PIN itself, and the wallet is still locked
        assertSame(BCUIPinViewEventOnNeedsAuthentication, pinEvents.values().single())
        // Undoes the handling mode set on the user repository above.
        user.reset()
    }
}

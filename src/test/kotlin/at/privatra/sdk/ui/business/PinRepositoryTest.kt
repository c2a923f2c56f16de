/*
 * Checks the Koin graph's PIN repository on a fresh wallet: state SDK_NEW, locked, zero failed
 * unlocks. It also checks that setupPin throws IllegalStateException when the config has no
 * sdkHost, and that the biometrics choice is not stored in that case.
 */
package at.privatra.sdk.ui.business

import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.injection.KoinContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// PIN setup, unlock and change against the token server are in PinRepositoryServerTest; these are
// the repository's own rules around them.
@RunWith(RobolectricTestRunner::class)
class PinRepositoryTest {

    /**
     * Clears the process-wide token SDK, so the next test starts its own.
     */
    @After
    fun stopSdk() = SdkStart.stop()

    @Test
    fun aNewWalletIsLockedAndPinSetupNeedsTheSdkHost() {
        // Only the environment is given and no sdkHost; the failing setupPin below depends on
        // that.
        SdkStart.start(BCUiConfig(BCUiEnvironment.STAGING))
        val pins = KoinContext.getKoin().get<PinRepository>()
        val user = KoinContext.getKoin().get<UserRepository>()

        assertEquals(BCSdkState.SDK_NEW, pins.sdkState)
        assertTrue(pins.isLocked.blockingFirst())
        assertEquals(0, pins.numberOfFailedUnlocks.blockingFirst())

        // runBlocking rethrows the suspend call's exception; runCatching keeps it so its type can
        // be checked instead of failing the test.
        val failure = runCatching { runBlocking { pins.setupPin("1234".toByteArray(), useBiometrics = true) } }
        assertTrue(failure.exceptionOrNull() is IllegalStateException)
        // nothing is stored before the host is known
        assertFalse(user.useBiometrics)
    }
}

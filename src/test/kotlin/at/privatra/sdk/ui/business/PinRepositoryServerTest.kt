/*
 * Takes PinRepositoryImpl through a whole PIN life: setup, lock, a wrong unlock, a right unlock,
 * then a change, with sdkState, isLocked and numberOfFailedUnlocks checked at each step. Each
 * suspend call runs on GlobalScope while call() waits through the harness, and h.lock() locks the
 * wallet from outside between steps.
 */
package at.privatra.sdk.ui.business

import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.TokenSdkHarness
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.pin.PinRepositoryImpl
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.injection.KoinContext
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * PIN setup, unlock and change through the repository, over a token SDK started against the token
 * server replacement (the Koin graph keeps the process's first token SDK, so the repository is
 * built here with this one).
 */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PinRepositoryServerTest {
    /**
     * One harness per test instance; setUp starts it and tearDown stops it.
     */
    private val h = TokenSdkHarness()
    private lateinit var pins: PinRepositoryImpl

    @Before
    fun setUp() {
        SdkStart.start(BCUiConfig(BCUiEnvironment.STAGING, sdkHost = TokenSdkHarness.SDK_HOST))
        h.start()
        val koin = KoinContext.getKoin()
        // Four dependencies come from the Koin graph; only the token SDK is the harness's own.
        pins = PinRepositoryImpl(h.sdk, koin.get(), koin.get(), koin.get(), koin.get())
    }

    @After
    fun tearDown() {
        h.stop()
        SdkStart.stop()
    }

    /** Runs the repository's suspend call while the main looper (the SDK's callbacks) turns. */
    private fun <T> call(block: suspend () -> T): T {
        // async on GlobalScope leaves the test thread free to run waitUntil; blocking that thread
        // with runBlocking would stop it from turning the looper.
        val deferred = GlobalScope.async { block() }
        h.waitUntil("repository call") { deferred.isCompleted }
        @Suppress("OPT_IN_USAGE")
        deferred.getCompletionExceptionOrNull()?.let { throw it }
        @Suppress("OPT_IN_USAGE")
        return deferred.getCompleted()
    }

    @Test
    fun aPinIsSetUpUnlocksTheWalletCountsAWrongPinAndIsChanged() {
        assertTrue(call { pins.setupPin("1234".toByteArray(), useBiometrics = false) })
        assertEquals(BCSdkState.SDK_REGISTERED, pins.sdkState)
        assertFalse(pins.isLocked.blockingFirst())

        h.lock()
        // updateLockState makes the repository pick up the lock the harness just set, before
        // isLocked is read.
        pins.updateLockState()
        assertTrue(pins.isLocked.blockingFirst())

        assertFalse(call { pins.unlock("9999".toByteArray()) })
        // A wrong PIN counts one failure and leaves the wallet locked; the right PIN in the next
        // step brings the count back to 0.
        assertEquals(1, pins.numberOfFailedUnlocks.blockingFirst())
        assertTrue(pins.isLocked.blockingFirst())

        assertTrue(call { pins.unlock("1234".toByteArray()) })
        assertEquals(0, pins.numberOfFailedUnlocks.blockingFirst())
        assertFalse(pins.isLocked.blockingFirst())

        // changePin's result is not checked here; the unlocks after the next lock show whether it
        // took effect, since 1234 must now fail and 5678 must unlock.
        call { pins.changePin("1234".toByteArray(), "5678".toByteArray()) }
        h.lock()
        assertFalse(call { pins.unlock("1234".toByteArray()) })
        assertTrue(call { pins.unlock("5678".toByteArray()) })
        assertFalse(pins.isLocked.blockingFirst())
    }
}

/*
 * Drives the SDK's PIN lifecycle end to end through TokenSdkHarness: registration with setupPin,
 * unlock by PIN, fingerprint or the system biometric prompt, PIN change, manual and background
 * lock, and reset. Each test starts a fresh harness, which clears the SDK singletons and starts a
 * server, and stops it afterwards, which locks the SDK and waits for the socket to close before
 * the server closes. SDK answers arrive asynchronously on the main looper. They are collected
 * through h.result and h.outcome, or through the Seen callback list, while h.waitUntil idles the
 * looper until the awaited condition holds.
 */
package at.privatra.sdk.token

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import android.hardware.biometrics.BiometricManager
import android.hardware.fingerprint.FingerprintManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowFingerprintManager

/** Registration, unlock, PIN change, lock and reset against the token server replacement. */
@RunWith(RobolectricTestRunner::class)
class TokenPinJobsTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own harness,
     * server and SDK.
     */
    private val h = TokenSdkHarness()

    @Before
    fun setUp() {
        // the device's fingerprint sensor, with one finger enrolled
        Shadow.extract<ShadowBiometricManager>(h.context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        fingerprints.setIsHardwareDetected(true)
        fingerprints.setDefaultFingerprints(1)
        // start() runs after the biometric shadows are configured, so the SDK is initialised with
        // the sensor already reported present.
        h.start()
    }

    /**
     * A getter, so the shadow is extracted again on each use from the current test's application
     * context.
     */
    private val fingerprints get() = Shadow.extract<ShadowFingerprintManager>(h.context.getSystemService(FingerprintManager::class.java))

    @After
    fun tearDown() {
        h.stop()
    }

    @Test
    fun setupPinRegistersAClientWithACertificateAWalletAndTheChannel() {
        // register() asserts that setupPin returned true and returns the server-side client for
        // the SDK's privaTraID.
        val client = h.register()
        assertEquals(BCSdkState.SDK_REGISTERED, h.sdk.state)
        assertEquals(client.userId, BCTokenManager.Instance.instance!!.session!!.userId)
        assertNotNull(client.walletSecret)
        // A four-digit PIN gives a pinLength of 4.
        assertEquals(4, h.sdk.pinLength)
        assertTrue(client.requests.contains("GET wallet"))
        // The channel join completes after setupPin has answered, so the test waits for it instead
        // of asserting it at once.
        h.waitUntil("channel joined") { client.joined }
    }

    @Test
    fun unlockMovesToAnEcKeyAndSignedRequests() {
        // registerAndUnlock registers, locks and unlocks again; the unlock leaves the server
        // holding two certificates, the newer one with an EC key.
        val client = h.registerAndUnlock()
        assertEquals(2, client.certificates.size)
        assertEquals("EC", client.certificates.values.last().publicKey.algorithm)
        h.server.addCard(client.id, "c1", "ACTIVE", "Girocard")
        val cards = h.result<List<BCCard>> { h.sdk.getCards(it) }
        assertEquals(listOf("c1"), cards.map { it.id })
        // The wallet fetch made by getCards is the last request the server recorded.
        assertEquals("GET wallet", client.requests.last())
    }

    @Test
    fun registrationIsRefusedForAnUnverifiedHostAndWithAnExpiredJwt() {
        // start() verifies only SDK_HOST on the server, so any other host is refused.
        assertEquals(BCTokenHostNotVerifiedException::class.java,
            h.outcome<Boolean> { h.sdk.setupPin("1234".toByteArray(), "other.example", false, it) }!!.javaClass)
        // A negative lifetime makes the server issue JWTs that have already expired, so even the
        // verified host fails, with an internal error.
        h.server.jwtLifetimeSeconds = -1
        assertEquals(BCTokenInternalException::class.java,
            h.outcome<Boolean> { h.sdk.setupPin("1234".toByteArray(), TokenSdkHarness.SDK_HOST, false, it) }!!.javaClass)
        // Neither refused attempt leaves the SDK registered.
        assertEquals(BCSdkState.SDK_NEW, h.sdk.state)
    }

    @Test
    fun changePinOnTheServerAndLocallyAndAWrongPreviousSecretIsRejected() {
        val client = h.registerAndUnlock()
        val before = client.walletSecret
        assertTrue(h.result<Boolean> { h.sdk.changePin("1234".toByteArray(), "567890".toByteArray(), false, it) })
        // The change also replaces the wallet secret held on the server.
        assertNotEquals(before, client.walletSecret)
        h.lock()
        // After the change the old PIN is refused, and the new six-digit one unlocks and sets
        // pinLength to 6.
        assertEquals(BCTokenSDKLockedException::class.java,
            h.outcome<Boolean> { h.sdk.unlockWithPin("1234".toByteArray(), false, it) }!!.javaClass)
        assertTrue(h.result<Boolean> { h.sdk.unlockWithPin("567890".toByteArray(), false, it) })
        assertEquals(6, h.sdk.pinLength)

        // The server's secret no longer matches the SDK's, so changePin fails, and both the server
        // secret and the local PIN (567890) stay as they were.
        client.walletSecret = "another secret"
        assertEquals(BCTokenInternalException::class.java,
            h.outcome<Boolean> { h.sdk.changePin("567890".toByteArray(), "1111".toByteArray(), false, it) }!!.javaClass)
        assertEquals("another secret", client.walletSecret)
        h.lock()
        assertTrue(h.result<Boolean> { h.sdk.unlockWithPin("567890".toByteArray(), false, it) })

        // a mistyped old PIN while locked leaves the right PIN working at the first try
        h.lock()
        // With a null callback, the refusal of a locked SDK surfaces as a synchronous throw.
        assertThrows(BCTokenSDKLockedException::class.java) { h.sdk.changePin("0000".toByteArray(), "1111".toByteArray(), false, null) }
        assertTrue(h.result<Boolean> { h.sdk.unlockWithPin("567890".toByteArray(), false, it) })
    }

    @Test
    fun lockAndAutoLockWhenTheAppGoesToTheBackground() {
        val client = h.registerAndUnlock()
        assertTrue(h.lock())
        assertFalse(h.sdk.isUnlocked)
        // joined is read under the server's monitor, as the harness does.
        h.waitUntil("channel left") { synchronized(h.server) { !client.joined } }
        assertTrue(h.result<Boolean> { h.sdk.unlockWithPin("1234".toByteArray(), false, it) })
        // The cast lets the test fire process lifecycle events by hand. ON_START leaves the SDK
        // unlocked, and ON_STOP locks it.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertTrue(h.sdk.isUnlocked)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertFalse(h.sdk.isUnlocked)
    }

    @Test
    fun resetDeletesTheWalletOnTheServerAndTheLocalData() {
        val client = h.register()
        h.sdk.reset()
        // reset() answers through the harness's onReset counter, so the test waits for exactly one
        // call.
        h.waitUntil("reset") { h.resets == 1 }
        assertNull(h.server.client(client.id))
        assertEquals(BCSdkState.SDK_NEW, h.sdk.state)
    }

    @Test
    fun fingerprintUnlockWithTheRememberedPin() {
        // With the last flag set to true, setupPin also turns fingerprint unlock on, as the next
        // two assertions show.
        assertTrue(h.result<Boolean> { h.sdk.setupPin("1234".toByteArray(), TokenSdkHarness.SDK_HOST, true, it) })
        assertTrue(h.sdk.isFingerprintAvailable)
        assertTrue(h.sdk.isFingerprintActive)
        h.lock()
        val seen = Seen()
        h.sdk.unlockWithFingerprint(seen)
        // One failed scan then one successful one give three entries in Seen: the failure, the
        // success and the unlock result.
        fingerprints.authenticationFails()
        fingerprints.authenticationSucceeds()
        h.waitUntil("unlocked") { seen.size == 3 }
        assertEquals(listOf("failed", "authenticated", true), seen.toList())
        assertTrue(h.sdk.isUnlocked)
        // Deactivation returns true and turns fingerprint unlock off.
        assertTrue(h.sdk.deactivateFingerprint())
        assertFalse(h.sdk.isFingerprintActive)
    }

    @Test
    fun aFingerprintWhosePinCannotBeDecryptedIsAnErrorNotAWrongPin() {
        assertTrue(h.result<Boolean> { h.sdk.setupPin("1234".toByteArray(), TokenSdkHarness.SDK_HOST, true, it) })
        h.lock()
        // not a whole AES block, so no key decrypts it (a random key reads a whole one, now and then, as padded)
        (h.sdk as TokenManagerCore).session!!.fingerprintController.tokenStorage.storage.putBytes("KEY_FINGERPRINT", ByteArray(15))
        val seen = Seen()
        h.sdk.unlockWithFingerprint(seen)
        fingerprints.authenticationSucceeds()
        h.waitUntil("answered") { seen.isNotEmpty() }
        // Exactly one entry, the fingerprint exception; no success and no unlock result is
        // recorded.
        assertTrue(seen.toList().toString(), seen.single() is BCTokenFingerprintException)
        // The PIN still unlocks on the first try, so the broken entry did not count as a wrong
        // PIN.
        assertTrue(h.result<Boolean> { h.sdk.unlockWithPin("1234".toByteArray(), false, it) })
    }

    @Test
    fun biometricUnlockThroughTheSystemPrompt() {
        assertTrue(h.result<Boolean> { h.sdk.setupPin("1234".toByteArray(), TokenSdkHarness.SDK_HOST, true, it) })
        h.lock()
        // setup() takes the activity through create, start and resume, giving the prompt a live
        // FragmentActivity to attach to.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val seen = Seen()
        h.sdk.unlockWithBiometric(activity, BCBiometricPromptInfo("Unlock", "Wallet", "Use your fingerprint", "Cancel"), seen)
        // The prompt appears asynchronously, so the test waits until Robolectric's shadow holds it
        // before completing it.
        h.waitUntil("prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // A successful prompt yields only the success and then the unlock result, with no failure
        // entry.
        h.waitUntil("unlocked") { seen.size == 2 }
        assertEquals(listOf("authenticated", true), seen.toList())
        assertTrue(h.sdk.isUnlocked)
    }

    /** What the SDK tells the app's fingerprint callback. */
    private class Seen : ArrayList<Any?>(), BCTokenManager.BCTokenFingerprintCallback {
        override fun onAuthenticationSucceeded() {
            // Each callback appends under the list's own monitor; the tests compare the order of
            // the entries.
            synchronized(this) { add("authenticated") }
        }

        override fun onAuthenticationFailed(exception: BCTokenFingerprintException) {
            synchronized(this) { add("failed") }
        }

        override fun onAuthenticationError(exception: BCTokenFingerprintException) {
            // Errors are stored as the exception objects themselves, so tests can check their
            // type.
            synchronized(this) { add(exception) }
        }

        override fun onUnlockResult(result: Boolean) {
            // The unlock result is stored as a Boolean next to the string markers.
            synchronized(this) { add(result) }
        }

        override fun onUnlockError(exception: BCTokenException) {
            synchronized(this) { add(exception) }
        }
    }
}

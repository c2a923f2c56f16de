/*
 * Tests the SDK's encrypted preference storage and the TokenSession built on it, then the lockout
 * after repeated wrong PINs. The first test writes through the storage directly and reads the
 * values back through a session it locks and unlocks. The second test initialises the full SDK,
 * seeds a registered state with an unlock token and counts resets. setUp installs the fake
 * keystore and clears both singletons, so each test builds its own.
 */
package at.privatra.sdk.token

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TokenStorageTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val pin = "1234".toByteArray()

    @Before
    fun setUp() {
        // Installed before anything creates or reads keys.
        FakeAndroidKeyStore.install()
        TokenSharedPreferencesManager.instance = null
        BCTokenManager.Instance.instance = null
    }

    @Test
    fun encryptedStoreRoundTripAndLockedSessionAfterLock() {
        // The KeyProvider names the crypto key alias, and the third argument is null.
        val manager = TokenSharedPreferencesManager.getInstance(
            context, keystore.KeyProvider(context, "at.privatra.sdk.token.BC_TOKEN_CRYPTO", false), null
        )
        val store = manager.storage
        store.putEncryptedString(pin, "KEY_UNLOCK_TOKEN", "PRIVATRA_SDK_SHARED_PREFERENCES")
        store.putEncryptedString(pin, "KEY_JWT_TOKEN", "jwt-1")
        store.putInt(6, "KEY_PIN_LENGTH")
        val raw = context.getSharedPreferences("at.privatra.sdk.token.BCTokenSharedPreferences", Context.MODE_PRIVATE)
        // The raw preference file must not contain the plaintext JWT.
        assertFalse(raw.getString("KEY_JWT_TOKEN", "")!!.contains("jwt-1"))
        // getInt takes the default value first and the key second.
        assertEquals(6, store.getInt(-1, "KEY_PIN_LENGTH"))

        val session = TokenSession(context, manager)
        // After clearSession(true) the session hands out no token and refuses a wrong PIN.
        session.clearSession(true)
        assertLocked(session)
        assertFalse(session.setSecret("9999".toByteArray(), false))
        session.clearSession(false)
        // After clearSession(false) the correct PIN is accepted and the stored JWT reads back.
        assertTrue(session.setSecret(pin, false))
        assertEquals("jwt-1", session.getJwtToken())

        session.clearSession(true)
        assertLocked(session)
        assertFalse(session.setSecret("9999".toByteArray(), false))
    }

    /**
     * Passes only if getJwtToken throws BCTokenSDKLockedException; any other exception propagates
     * and fails the test.
     */
    private fun assertLocked(session: TokenSession) {
        try {
            session.getJwtToken()
            fail("a locked session hands out no token")
        } catch (expected: BCTokenSDKLockedException) {
        }
    }

    @Test
    fun fiveFailedUnlocksResetTheSdk() {
        var resets = 0
        val sdk = BCTokenManager.Instance.init(context, BCTokenManager.Environment.STAGING, object : BCTokenManager.BCTokenResetCallback {
            override fun onReset() {
                resets++
            }

            override fun onError(exception: BCTokenException) {}
            override fun onResetInvalidKeystore() {}
        })
        // Seeds the SDK singleton's storage so the SDK acts as registered, with an unlock token
        // under PIN 1234.
        val store = TokenSharedPreferencesManager.instance.storage
        store.putEncryptedString(pin, "KEY_UNLOCK_TOKEN", "PRIVATRA_SDK_SHARED_PREFERENCES")
        store.putString("KEY_STATE", BCSdkState.SDK_REGISTERED.name)
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the unlock attempts below run while offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        sdk.lock()

        for (attempt in 1..4) {
            assertEquals(BCTokenSDKLockedException::class.java, unlock("0000".toByteArray(), sdk)?.javaClass)
            // The counter rises by one on each wrong PIN: 1, 2, 3, 4.
            assertEquals(attempt, sdk.getNumOfFailedUnlocks())
        }
        // A correct PIN after four failures unlocks and resets the counter to 0.
        assertEquals(true, unlock(pin, sdk))
        assertEquals(0, sdk.getNumOfFailedUnlocks())
        sdk.lock()

        for (attempt in 1..5) {
            unlock("0000".toByteArray(), sdk)
        }
        // Five wrong PINs in a row trigger exactly one reset and return the SDK to SDK_NEW.
        assertEquals(1, resets)
        assertEquals(BCSdkState.SDK_NEW, sdk.getState())
    }

    /** The unlock's result or error, once its callback ran on the main looper. */
    private fun unlock(secret: ByteArray, sdk: BCTokenManager): Any? {
        var outcome: Any? = null
        var done = false
        sdk.unlockWithPin(secret, false, object : BCTokenManager.BCTokenResultCallback<Boolean> {
            override fun onResult(result: Boolean) {
                outcome = result
                done = true
            }

            override fun onError(exception: BCTokenException) {
                outcome = exception
                done = true
            }
        })
        // Polls for up to 10,000 ms in 10 ms steps, idling the main looper each time, because the
        // callback runs there.
        var waited = 0
        while (!done && waited < 10000) {
            Thread.sleep(10)
            waited += 10
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("unlock finished", done)
        return outcome
    }
}

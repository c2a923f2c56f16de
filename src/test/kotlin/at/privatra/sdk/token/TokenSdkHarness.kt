package at.privatra.sdk.token

import android.content.Context
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.token.TokenServer

/**
 * Test helper: the token server replacement started, and the SDK initialised against it through
 * BCTokenManager.Instance.init; waits for the SDK's callbacks (run on the main looper) and for the server's state.
 */
class TokenSdkHarness {
    val context: Context = RuntimeEnvironment.getApplication()
    lateinit var server: TokenServer
    lateinit var sdk: BCTokenManager
    var resets = 0

    fun start(): TokenSdkHarness {
        FakeAndroidKeyStore.install()
        lockLeftOver()
        TokenSharedPreferencesManager.instance = null
        BCTokenManager.Instance.instance = null
        TokenWebSocketManagerImpl.connectCount = 0
        server = TokenServer().start()
        server.verifySdkHost(SDK_HOST)
        sdk = BCTokenManager.Instance.init(context, BCTokenManager.Environment.STAGING, object : BCTokenManager.BCTokenResetCallback {
            override fun onReset() {
                resets++
            }

            override fun onError(exception: BCTokenException) {}
            override fun onResetInvalidKeystore() {}
        })
        return this
    }

    fun stop() {
        // locked, the SDK stops reconnecting (a connect needs the JWT), so it leaves the next test's server alone and
        // does not count failed connects against the next test's SDK
        val core = BCTokenManager.Instance.instance ?: return server.close()
        try {
            core.lock()
            waitUntil("socket closed") { !core.webSocketManager!!.isConnected }
        } finally {
            // a test that failed on the main looper still frees the port for the next one
            server.close()
        }
    }

    companion object {
        const val PIN = "1234"
        const val SDK_HOST = "venue.example"

        /**
         * Locks the process's SDK that an earlier test left (one that ended without stop(), or the app's): an
         * unlocked SDK keeps reconnecting its channel every 5 s for as long as the process runs, and its failed
         * connects use up the process-wide retry budget of the next tests' SDKs.
         */
        fun lockLeftOver() {
            runCatching { BCTokenManager.Instance.instance?.takeIf { it.isUnlocked }?.lock() }
        }
    }

    /** Locks the SDK and waits until its channel is torn down, as a user's pause before the next unlock does. */
    fun lock(): Boolean {
        val locked = sdk.lock()
        val channel = BCTokenManager.Instance.instance!!.webSocketManager as TokenWebSocketManagerImpl
        waitUntil("channel torn down") { channel.socket == null }
        return locked
    }

    /** Idles the main looper until the condition holds (10 s at most, or as given). */
    fun waitUntil(what: String, millis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The result or the error that the SDK hands to the callback the call gets. */
    fun <T> outcome(call: (BCTokenManager.BCTokenResultCallback<T>) -> Unit): Any? {
        var outcome: Any? = null
        var done = false
        call(object : BCTokenManager.BCTokenResultCallback<T> {
            override fun onResult(result: T) {
                outcome = result
                done = true
            }

            override fun onError(exception: BCTokenException) {
                outcome = exception
                done = true
            }
        })
        waitUntil("callback") { done }
        return outcome
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> result(call: (BCTokenManager.BCTokenResultCallback<T>) -> Unit): T {
        val outcome = outcome(call)
        if (outcome is BCTokenException) throw AssertionError("SDK error", outcome)
        return outcome as T
    }

    /** Sets up the PIN (registration with the server); returns the server's client. */
    fun register(pin: String = PIN): TokenServer.Client {
        assertTrue(result<Boolean> { sdk.setupPin(pin.toByteArray(), SDK_HOST, false, it) })
        return server.client(sdk.privaTraID)
    }

    /** Registers, locks and unlocks: the unlock moves the client to an EC key and its requests to HTTP signatures. */
    fun registerAndUnlock(pin: String = PIN): TokenServer.Client {
        val client = register(pin)
        lock()
        assertTrue(result<Boolean> { sdk.unlockWithPin(pin.toByteArray(), false, it) })
        val core = BCTokenManager.Instance.instance!!
        waitUntil("signed requests") { core.session!!.useHeaderSignature }
        // the channel comes back on the new key
        val channel = core.webSocketManager as TokenWebSocketManagerImpl
        waitUntil("channel joined") {
            channel.socket?.certificateSpec?.clientCertificatePrivateKeyAlias == "at.privatra.sdk.token.BC_TOKEN_HTTPS_EC"
                && channel.isConnected && synchronized(server) { client.joined }
        }
        return client
    }

}

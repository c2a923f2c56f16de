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
        val core = BCTokenManager.Instance.instance
        if (core?.webSocketManager?.isConnected == true) {
            core.webSocketManager!!.disconnect(false)
            waitUntil("socket closed") { !core.webSocketManager!!.isConnected }
        }
        server.close()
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
        sdk.lock()
        assertTrue(result<Boolean> { sdk.unlockWithPin(pin.toByteArray(), false, it) })
        waitUntil("signed requests") { BCTokenManager.Instance.instance!!.session!!.useHeaderSignature }
        waitUntil("channel joined") { client.joined }
        return client
    }

    companion object {
        const val PIN = "1234"
        const val SDK_HOST = "venue.example"
    }
}

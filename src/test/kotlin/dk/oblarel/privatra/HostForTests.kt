package dk.oblarel.privatra

import android.content.Context
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.FakeAndroidKeyStore
import dk.oblarel.privatra.data.BCSession
import dk.oblarel.privatra.data.BCSharedPreferencesManager
import java.security.Security

/**
 * The token SDK that the Application starts keeps its keys in the device's key store (Robolectric
 * has none); it and the host's session live as long as the process, across tests.
 */
object HostForTests {

    /** Before the Application starts: a key store for the SDK. */
    fun keyStore() {
        if (Security.getProvider("AndroidKeyStore") == null) FakeAndroidKeyStore.install()
    }

    /** Before each test: a clean key store and SDK storage, as after a fresh install. */
    fun fresh(context: Context) {
        FakeAndroidKeyStore.install()
        BCTokenManager.Instance.init(context, BCTokenManager.Environment.SANDBOX, object : BCTokenManager.BCTokenResetCallback {
            override fun onReset() {}
            override fun onError(exception: BCTokenException) {}
            override fun onResetInvalidKeystore() {}
        })
    }

    /** After each test: the host's session goes with the test's Application. */
    fun forgetSession() = listOf(BCSession::class.java, BCSharedPreferencesManager::class.java).forEach {
        it.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }
}

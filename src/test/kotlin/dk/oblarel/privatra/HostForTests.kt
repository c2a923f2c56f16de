package dk.oblarel.privatra

import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.TokenSharedPreferencesManager
import dk.oblarel.privatra.data.BCSession
import dk.oblarel.privatra.data.BCSharedPreferencesManager
import dk.oblarel.privatra.data.BCTokenSDKHandler
import org.robolectric.RuntimeEnvironment

/**
 * The host's singletons (token SDK, session) live as long as the process, across tests.
 */
object HostForTests {

    /** Before each test: the app started afresh (TestBCCustomApplication), with a new token SDK and session. */
    fun freshStart() {
        TokenSharedPreferencesManager.instance = null
        BCTokenManager.Instance.instance = null
        forget(BCTokenSDKHandler::class.java, BCSession::class.java, BCSharedPreferencesManager::class.java)
        RuntimeEnvironment.getApplication().onCreate()
    }

    private fun forget(vararg singletons: Class<*>) = singletons.forEach {
        it.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }
}

package dk.oblarel.privatra

import android.content.Intent
import android.net.Uri
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.TokenSdkHarness
import at.privatra.sdk.token.TokenSharedPreferencesManager
import at.privatra.sdk.ui.BCFragmentCard
import at.privatra.sdk.ui.BCMCommerceManagerImpl
import at.privatra.sdk.ui.BCUtilTokenHandler
import at.privatra.sdk.ui.business.BCUIITokenRepository
import dk.oblarel.privatra.data.BCSession
import dk.oblarel.privatra.data.BCSharedPreferencesManager
import dk.oblarel.privatra.data.BCTokenSDKHandler
import dk.oblarel.privatra.ui.PrivatraActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import stubs.token.TokenServer

/**
 * The host's singletons (token SDK, session) live as long as the process, across tests.
 */
object HostForTests {

    /** Before each test: the app started afresh (TestBCCustomApplication), with a new token SDK and session. */
    fun freshStart() {
        TokenSdkHarness.lockLeftOver()
        TokenSharedPreferencesManager.instance = null
        BCTokenManager.Instance.instance = null
        forget(BCTokenSDKHandler::class.java, BCSession::class.java, BCSharedPreferencesManager::class.java)
        // the SDK UI's holders of the last SDK and of an m-commerce session
        forget(BCUtilTokenHandler::class.java, BCMCommerceManagerImpl::class.java, field = "instance")
        forget(BCUIITokenRepository.Companion::class.java, field = "repository")
        // the card pages' tip callback: the payment value page of an earlier test's payment
        BCFragmentCard.setTippingCallback(null)
        RuntimeEnvironment.getApplication().onCreate()
    }

    /**
     * The app started afresh against the token server replacement, its wallet registered (through the token SDK that
     * the app started) and unlocked, the given cards (id to name) on the server and known to the SDK, as after the
     * user's PIN (fresh = false: the SDK the app started with; the onboarding ones still in their onboarding). The harness's stop() locks that SDK and stops the
     * server.
     */
    fun withWallet(vararg cards: Pair<String, String>, fresh: Boolean = true, onboarding: Set<String> = emptySet()): TokenSdkHarness {
        val h = TokenSdkHarness()
        h.server = TokenServer().start()
        try {
            h.server.verifySdkHost(TokenSdkHarness.SDK_HOST)
            if (fresh) freshStart()
            h.sdk = BCTokenManager.Instance.get()
            val client = h.registerAndUnlock()
            cards.forEachIndexed { i, (id, name) -> h.server.addCard(client.id, id, if (id in onboarding) "ONBOARDING" else "ACTIVE", name).put("timestamp", i + 1) }
            h.result<List<BCCard>> { h.sdk.getCards(it) }
            return h
        } catch (e: Throwable) {
            h.stop()
            throw e
        }
    }

    /** PrivatraActivity as the app's deep link starts it (the manifest's intent filter for the app's scheme). */
    fun openByDeepLink(link: String = "bluecodesampleapp://retailer?retailerId=4711"): ActivityController<PrivatraActivity> {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
        return Robolectric.buildActivity(PrivatraActivity::class.java, intent).setup()
    }

    private fun forget(vararg singletons: Class<*>, field: String = "mInstance") = singletons.forEach {
        val holder = runCatching { it.getDeclaredField(field) }.getOrElse { _ -> it.enclosingClass.getDeclaredField(field) }
        holder.apply { isAccessible = true }.set(null, null)
    }
}

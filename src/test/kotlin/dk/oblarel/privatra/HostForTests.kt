package dk.oblarel.privatra

import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.TokenSdkHarness
import at.privatra.sdk.token.TokenSharedPreferencesManager
import at.privatra.sdk.ui.BCCardFragmentPagerAdapter
import at.privatra.sdk.ui.BCFragmentCard
import at.privatra.sdk.ui.BCMCommerceManagerImpl
import at.privatra.sdk.ui.BCPaymentScreen
import at.privatra.sdk.ui.BCUtilTokenHandler
import at.privatra.sdk.ui.BCWidgetViewPager
import at.privatra.sdk.ui.business.BCUIIMCommerceRepository
import at.privatra.sdk.ui.business.BCUIITokenRepository
import at.privatra.sdk.ui.presentation.views.card.BCUICardFragment
import at.privatra.sdk.ui.presentation.views.main.BCUIMainFragment
import at.privatra.sdk.bluetooth.BCBluetoothManager
import dk.oblarel.privatra.data.BCBluetoothSDKHandler
import dk.oblarel.privatra.data.BCSession
import dk.oblarel.privatra.data.BCSharedPreferencesManager
import dk.oblarel.privatra.data.BCTokenSDKHandler
import dk.oblarel.privatra.ui.PrivatraActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.token.TokenServer
import java.time.Duration

/**
 * The host's singletons (token SDK, session) live as long as the process, across tests.
 */
object HostForTests {

    /** Before each test: the app started afresh (TestBCCustomApplication), with a new token SDK and session. */
    fun freshStart() {
        TokenSdkHarness.lockLeftOver()
        TokenSharedPreferencesManager.instance = null
        BCTokenManager.Instance.instance = null
        BCBluetoothManager.Instance.instance = null
        forget(BCTokenSDKHandler::class.java, BCBluetoothSDKHandler::class.java, BCSession::class.java, BCSharedPreferencesManager::class.java)
        // the SDK UI's holders of the last SDK and of an m-commerce session
        forget(BCUtilTokenHandler::class.java, BCMCommerceManagerImpl::class.java, field = "instance")
        forget(BCUIITokenRepository.Companion::class.java, BCUIIMCommerceRepository.Companion::class.java, field = "repository")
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
            // the device plays any sound
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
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

    /**
     * The SDK's screen opened by the deep link, with the app in the foreground (a later change asks for the PIN) and its
     * task on top, as the system reports them to the app.
     */
    fun openWallet(link: String = "bluecodesampleapp://retailer?retailerId=4711"): Wallet {
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        if (!process.currentState.isAtLeast(Lifecycle.State.STARTED)) process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        val controller = openByDeepLink(link)
        shadowOf(controller.get().getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo().apply {
            topActivity = controller.get().componentName
        }))
        return Wallet(controller)
    }

    /** The wallet screen in the SDK's main fragment of the activity: the page shown, the card pages and their box. */
    class Wallet(val controller: ActivityController<PrivatraActivity>) {
        val activity: PrivatraActivity get() = controller.get()
        val main get() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as BCUIMainFragment
        val shown get() = main.childFragmentManager.primaryNavigationFragment
        val screen get() = (shown as? BCUICardFragment)?.childFragmentManager
            ?.findFragmentById(at.privatra.sdk.ui.R.id.privatra_sdk_ui_fragment_card_container) as? BCPaymentScreen
        val pager get() = screen?.view?.findViewById<BCWidgetViewPager>(at.privatra.sdk.ui.R.id.payment_screen_cards_viewpager)
        fun page(i: Int = 0) = pager?.let { (it.adapter as? BCCardFragmentPagerAdapter)?.getRegisteredFragment(i) }
        fun boxScreen(i: Int = 0) = page(i)!!.childFragmentManager.findFragmentByTag("privatra_sdk_ui_privatrabox_screen")
    }

    fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The texts a view shows, in order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun forget(vararg singletons: Class<*>, field: String = "mInstance") = singletons.forEach {
        val holder = runCatching { it.getDeclaredField(field) }.getOrElse { _ -> it.enclosingClass.getDeclaredField(field) }
        holder.apply { isAccessible = true }.set(null, null)
    }
}

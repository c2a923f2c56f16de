package dk.oblarel.privatra.ui

import android.app.ActivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import at.privatra.sdk.token.TokenSdkHarness
import at.privatra.sdk.ui.BCCardFragmentPagerAdapter
import at.privatra.sdk.ui.BCPaymentScreen
import at.privatra.sdk.ui.BCWidgetViewPager
import at.privatra.sdk.ui.presentation.views.card.BCUICardFragment
import at.privatra.sdk.ui.presentation.views.main.BCUIMainFragment
import at.privatra.sdk.ui.presentation.views.webview.BCUIWebViewFragment
import dk.oblarel.privatra.HostForTests
import dk.oblarel.privatra.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.token.TokenServer
import java.time.Duration

/** The SDK's screen as the app's deep link opens it, with a registered wallet on the token server replacement. */
@RunWith(RobolectricTestRunner::class)
class PrivatraWalletTest {
    private lateinit var h: TokenSdkHarness
    private lateinit var activity: PrivatraActivity

    @Before
    fun setUp() {
        h = HostForTests.withWallet("c1" to "Girocard")
        // the app in the foreground before the screen opens (a later change asks for the PIN), its task on top
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        if (!process.currentState.isAtLeast(Lifecycle.State.STARTED)) process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        activity = HostForTests.openByDeepLink().get()
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo().apply {
            topActivity = activity.componentName
        }))
        h.waitUntil("the card page") { (page()?.view?.findViewById<TextView>(at.privatra.sdk.ui.R.id.cardview_custom_card_title)?.text) == "Girocard" }
    }

    @After
    fun tearDown() {
        if (::h.isInitialized) h.stop()
    }

    private val main get() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as BCUIMainFragment
    private val shown get() = main.childFragmentManager.primaryNavigationFragment
    private val paymentScreen get() = (shown as? BCUICardFragment)?.childFragmentManager
        ?.findFragmentById(at.privatra.sdk.ui.R.id.privatra_sdk_ui_fragment_card_container) as? BCPaymentScreen
    private fun page() = paymentScreen?.view?.findViewById<BCWidgetViewPager>(at.privatra.sdk.ui.R.id.payment_screen_cards_viewpager)
        ?.let { (it.adapter as? BCCardFragmentPagerAdapter)?.getRegisteredFragment(0) }
    private val toolbar get() = activity.findViewById<Toolbar>(R.id.view_toolbar)
    private val settingsItem get() = toolbar.menu.findItem(R.id.menu_pin_settings)
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun aCardsPortalOpensInTheSdksWebPageWhichOverridesTheToolbarUntilBackReturnsToTheCard() {
        // the card page keeps the app's toolbar: back arrow and the settings item
        assertTrue(settingsItem.isEnabled)
        assertNotNull(settingsItem.icon)

        later(1000)
        page()!!.requireView().findViewById<View>(at.privatra.sdk.ui.R.id.cardview_button_open_menu).performClick()
        h.waitUntil("web page") { (shown as? BCUIWebViewFragment)?.view != null }
        later(300)
        val web = shown!!.requireView().findViewById<WebView>(at.privatra.sdk.ui.R.id.privatra_sdk_ui_fragment_webview_webview)
        assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.startsWith("${TokenServer.BASE_URL}/web/portal?"))
        // the page's toolbar: its own back item, no settings
        assertFalse(settingsItem.isEnabled)
        assertEquals(null, settingsItem.icon)

        // back: the page has no history, so the main fragment goes back to the card page and the app's toolbar returns
        activity.onBackPressed()
        h.waitUntil("card page again") { shown is BCUICardFragment && shown!!.view != null }
        assertFalse(activity.isFinishing)
        assertTrue(settingsItem.isEnabled)
        // back on the card page leaves the SDK's screen
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aNotificationToConfirmIsShownAsADialogAndItsAnswerReachesTheServer() {
        val client = h.server.client(h.sdk.privaTraID)
        val path = h.server.pushNotification(client.id, "c1", "Age check", "Are you over 18?", "confirm")
        h.waitUntil("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Age check", "Are you over 18?"), texts(dialog.window!!.decorView).take(2))
        dialog.findViewById<View>(at.privatra.sdk.ui.R.id.negative_button).performClick()
        h.waitUntil("acknowledged") { synchronized(h.server) { client.acknowledgements[path] != null } }
        assertEquals("ok", client.acknowledgements[path])
    }
}

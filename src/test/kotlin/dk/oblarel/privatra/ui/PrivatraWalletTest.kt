/*
 * Drives the SDK's wallet screen under Robolectric against the token server replacement. Each test
 * starts from a wallet with cards c1 and c2, with c2 in onboarding and sound and vibration on, and
 * waits until the card pages and barcodes are in. Tests then act as the user or the server would:
 * clicks, back presses, pushed notifications, orders and charges, and calls into the web pages'
 * "privatra" JavaScript bridge. Each step waits on h.waitUntil for the UI or the server's records
 * to change. Server records are read under synchronized(h.server), and media playback is captured
 * in played.
 */
package dk.oblarel.privatra.ui

import android.content.ComponentName
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.VibratorManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import at.privatra.sdk.token.TokenSdkHarness
import at.privatra.sdk.ui.BCCardFragmentPagerAdapter
import at.privatra.sdk.ui.BCFragmentPayment
import at.privatra.sdk.ui.BCFragmentPaymentDone
import at.privatra.sdk.ui.BCWidgetViewPager
import at.privatra.sdk.ui.business.BCUIIRepository
import at.privatra.sdk.ui.presentation.views.card.BCUICardFragment
import at.privatra.sdk.ui.presentation.views.webview.BCUIWebViewFragment
import dk.oblarel.privatra.HostForTests
import dk.oblarel.privatra.HostForTests.later
import dk.oblarel.privatra.HostForTests.texts
import dk.oblarel.privatra.R
import info.hoang8f.android.segmented.SegmentedGroup
import dk.oblarel.privatra.data.BCSession
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.token.TokenServer

/** The SDK's screen as the app's deep link opens it, with a registered wallet on the token server replacement. */
@RunWith(RobolectricTestRunner::class)
class PrivatraWalletTest {
    /**
     * Set in setUp. tearDown stops it only if setUp got as far as assigning it.
     */
    private lateinit var h: TokenSdkHarness
    /**
     * Reassigned when a test closes the wallet and opens it again, so the getters below always
     * read the current screen.
     */
    private lateinit var wallet: HostForTests.Wallet
    /**
     * Every data source the shadow media player was asked about, in order. Tests count it to see
     * whether a sound played.
     */
    private val played = mutableListOf<DataSource>()

    @Before
    fun setUp() {
        // Two cards, c1 "Girocard" and c2 "Visa". With c2 in onboarding, the pager shows three
        // pages, and the last test uses the third one to add a card.
        h = HostForTests.withWallet("c1" to "Girocard", "c2" to "Visa", onboarding = setOf("c2"))
        // the user's settings: sound and vibration on
        BCSession.getInstance(h.context).apply { isSoundEnabled = true; isVibrationEnabled = true }
        // Records each source, then answers with media info of 300 ms duration and no preparation
        // delay, so playback can go ahead without a real file.
        ShadowMediaPlayer.setMediaInfoProvider { source -> played += source; ShadowMediaPlayer.MediaInfo(300, 0) }
        // The wallet is opened after the session settings are written, so the screen starts with
        // sound and vibration on.
        wallet = HostForTests.openWallet()
        cardsShown()
    }

    /** The wallet as the user meets it: the first card's page, and every card's barcode (whose arrival rebuilds the pages). */
    private fun cardsShown() {
        // The first page counts as ready once its title view reads the first card's name. Null
        // views along the way keep the wait going.
        h.waitUntil("the card page") { (page()?.view?.findViewById<TextView>(at.privatra.sdk.ui.R.id.cardview_custom_card_title)?.text) == "Girocard" }
        val cards = pager!!.adapter as BCCardFragmentPagerAdapter
        // A card with no implementation yet counts as ready (null != false is true). The wait
        // therefore holds only on cards that exist and still lack a barcode.
        h.waitUntil("the barcodes") { (0 until cards.count).all { cards.getCardImpl(it)?.hasReceivedBarcode() != false } }
    }

    @After
    fun tearDown() {
        // The isInitialized check keeps a failure inside HostForTests.withWallet from being masked
        // by an UninitializedPropertyAccessException here.
        if (::h.isInitialized) h.stop()
    }

    /**
     * These getters read through wallet on every access, so after a reopen they return the new
     * activity, fragments and pager.
     */
    private val activity get() = wallet.activity
    private val main get() = wallet.main
    private val shown get() = wallet.shown
    private val paymentScreen get() = wallet.screen
    private val pager get() = wallet.pager
    private fun page(i: Int = 0) = wallet.page(i)
    private fun boxScreen() = wallet.boxScreen()
    private val toolbar get() = activity.findViewById<Toolbar>(R.id.view_toolbar)
    private val settingsItem get() = toolbar.menu.findItem(R.id.menu_pin_settings)
    /**
     * The default vibrator of the VibratorManager system service. Its shadow reports the length of
     * the last vibration.
     */
    private val vibrator get() = (h.context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator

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
        // The assertion message is the loaded URL itself, so a failure shows what was loaded in
        // place of the portal path on the server's base URL.
        assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.startsWith("${TokenServer.BASE_URL}/web/portal?"))
        // the page's toolbar: its own back item, no settings
        assertFalse(settingsItem.isEnabled)
        // Checks that the icon is gone, which goes beyond the item being disabled.
        assertEquals(null, settingsItem.icon)

        // back: the page has no history, so the main fragment goes back to the card page and the app's toolbar returns
        activity.onBackPressed()
        h.waitUntil("card page again") { shown is BCUICardFragment && shown!!.view != null }
        assertFalse(activity.isFinishing)
        assertTrue(settingsItem.isEnabled)
        // back on the card page leaves the SDK's screen
        activity.onBackPressed()
        // Idling lets the second back press take effect on the main looper before isFinishing is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theWebPagesBridgeLeavesForAnExternalPageAllowingResumeAndClosesThePage() {
        later(1000)
        page()!!.requireView().findViewById<View>(at.privatra.sdk.ui.R.id.cardview_button_open_menu).performClick()
        h.waitUntil("web page") { (shown as? BCUIWebViewFragment)?.view != null }
        val web = shown!!.requireView().findViewById<WebView>(at.privatra.sdk.ui.R.id.privatra_sdk_ui_fragment_webview_webview)
        // plain http is refused with the SDK's dialog
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://www.example/plain"))
        h.waitUntil("http dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(activity.getString(at.privatra.sdk.ui.R.string.privatra_sdk_ui_error_http_title)))

        // a browser on the device
        val browser = ComponentName("org.example.browser", "Browser")
        // Registers an activity that handles VIEW of https URLs on the shadow package manager, so
        // the external link has somewhere to resolve.
        shadowOf(h.context.packageManager).addActivityIfNotPresent(browser)
        shadowOf(h.context.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        val bridge = shadowOf(web).getJavascriptInterface("privatra")
        // The bridge method is found by name through reflection and made accessible. It is called
        // with the URL as its single String argument, as the page's JavaScript would call it.
        bridge.javaClass.getDeclaredMethod("native_bc_open_external_allow_resume", String::class.java).apply { isAccessible = true }
            .invoke(bridge, "https://shop.example/tickets")
        later(100)
        assertEquals("https://shop.example/tickets", shadowOf(activity).nextStartedActivity?.dataString)
        // The repository singleton's flag shows that this way of leaving the wallet allows it to
        // resume.
        assertTrue(BCUIIRepository.getInstance().isResumeAllowed)

        // Closing through the bridge must return to the card page without finishing the activity.
        bridge.javaClass.getDeclaredMethod("native_bc_close_webview").apply { isAccessible = true }.invoke(bridge)
        h.waitUntil("card page again") { shown is BCUICardFragment && shown!!.view != null }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aNotificationToConfirmIsShownAsADialogAndItsAnswerReachesTheServer() {
        // The server's record of this SDK's client, looked up by its ID. The notification is
        // pushed to it and its acknowledgements are read from it.
        val client = h.server.client(h.sdk.privaTraID)
        // The returned path is the key under which the client's answer to this notification is
        // stored.
        val path = h.server.pushNotification(client.id, "c1", "Age check", "Are you over 18?", "confirm")
        h.waitUntil("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // take(2) keeps the dialog's first two visible texts, the title and the message, and
        // leaves out the button labels.
        assertEquals(listOf("Age check", "Are you over 18?"), texts(dialog.window!!.decorView).take(2))
        dialog.findViewById<View>(at.privatra.sdk.ui.R.id.negative_button).performClick()
        // Reads the map under h.server's monitor, the same lock every server-state check in this
        // class takes.
        h.waitUntil("acknowledged") { synchronized(h.server) { client.acknowledgements[path] != null } }
        assertEquals("ok", client.acknowledgements[path])
    }

    /** A payment of 15.00 pushed to the first card, a 10 % tip picked on the card and the payment swiped: approved. */
    private fun tippedPayment(client: TokenServer.Client) {
        // 1500 is 15.00 in minor units, for card c1. The last argument is true here and false in
        // the mini-app payment, which picks no tip.
        val order = h.server.pushOrder(client.id, "c1", 1500, "Stadium Bar", true)
        h.waitUntil("payment shown") { boxScreen() is BCFragmentPayment && boxScreen()!!.view != null }
        val card = page()!!.requireView()
        assertEquals(View.VISIBLE, card.findViewById<View>(at.privatra.sdk.ui.R.id.cardview_tipping_view).visibility)
        // Checking button10 selects 10 %, so 10 % of 1500 gives the 150 asserted below.
        card.findViewById<SegmentedGroup>(at.privatra.sdk.ui.R.id.cardview_tipping_segmented_percent).check(at.privatra.sdk.ui.R.id.button10)
        // swiped: the payment is approved on the server with the tip (10 % of 15.00)
        boxScreen()!!.requireView().findViewById<BCWidgetViewPager>(at.privatra.sdk.ui.R.id.fragment_payment_viewpager).currentItem = 1
        h.waitUntil("approved") { synchronized(h.server) { order.state == "APPROVED" } }
        assertEquals(150, order.tip)
    }

    @Test
    fun aPushedPaymentApprovedOnTheCardWithATipSucceedsWithTheSound() {
        val client = h.server.client(h.sdk.privaTraID)
        tippedPayment(client)

        // 1650 is the 1500 order plus its 150 tip, pushed as the server's successful charge on c1.
        h.server.push(client.id, "charge", JSONObject().put("status", "success").put("amount", 1650).put("currency", "EUR")
            .put("currency_symbol", "€").put("merchant_name", "Stadium Bar").put("card_id", "c1"))
        h.waitUntil("success shown") { (boxScreen() as? BCFragmentPaymentDone)?.view != null }
        assertEquals("Payment done", boxScreen()!!.requireView().findViewById<TextView>(at.privatra.sdk.ui.R.id.fragment_payment_done_header).text.toString())
        // The sound shows up through played, which the media-info provider from setUp fills.
        h.waitUntil("sound") { played.isNotEmpty() }
    }

    @Test
    fun aTippedPaymentAfterTheWalletWasClosedAndOpenedAgainIsApprovedToo() {
        val client = h.server.client(h.sdk.privaTraID)
        tippedPayment(client)
        // Takes the activity through pause, stop and destroy, as when the user leaves. The second
        // payment then runs on a freshly opened wallet for the same client.
        wallet.controller.pause().stop().destroy()
        wallet = HostForTests.openWallet()
        cardsShown()
        tippedPayment(client)
    }

    @Test
    fun aPromoCodeLinkPostsTheCodeAndTheServersAnswerShows() {
        // Registers the code SUMMER with a SUCCESS result and the title and message that the
        // dialog must show.
        h.server.addQrCode("SUMMER", "SUCCESS", null, "Welcome", "5 € off your next order")
        // Opening with a promo-code link in place of the default link makes the screen post the
        // code without any click.
        HostForTests.openWallet("bluecodesampleapp://promocode?code=SUMMER")
        h.waitUntil("the server's answer") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(listOf("Welcome", "5 € off your next order"), texts(ShadowDialog.getLatestDialog().window!!.decorView).take(2))
    }

    /** The bottom sheet's mini-app, loaded. */
    private fun miniApp(): WebView {
        // The mini-app's WebView inside the payment screen's bottom sheet.
        val web = paymentScreen!!.requireView().findViewById<WebView>(at.privatra.sdk.ui.R.id.fragment_payment_screen_bottom_sheet_webview_pwa)
        // Each round of the wait moves time on by 100 ms until the sheet has loaded the
        // bottom_sheet path on the server's base URL.
        h.waitUntil("mini-app loaded") { later(100); shadowOf(web).lastLoadedUrl?.startsWith("${TokenServer.BASE_URL}/web/bottom_sheet?") == true }
        // The shadow WebView never reports a finished load by itself, so the test calls
        // onPageFinished with the loaded URL.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        return web
    }

    /** The mini-app's page calls its "privatra" bridge. */
    private fun WebView.call(name: String, vararg args: String) {
        val bridge = shadowOf(this).getJavascriptInterface("privatra")
        // One String parameter type per argument, so the name and the number of arguments must
        // match a bridge method exactly, or getDeclaredMethod throws NoSuchMethodException.
        bridge.javaClass.getDeclaredMethod(name, *args.map { String::class.java }.toTypedArray()).apply { isAccessible = true }
            .invoke(bridge, *args)
        // Moves time on 300 ms so work posted by the bridge has run before the caller checks the
        // page.
        later(300)
    }

    @Test
    fun theMiniAppAsksForTheLocationAndTheDevicesIsPushedToThePage() {
        val locations = h.context.getSystemService(LocationManager::class.java)
        // Both providers are enabled and a network fix at 48.21, 16.37 is simulated before the
        // page asks, so the location manager has a fix to give.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) shadowOf(locations).setProviderEnabled(provider, true)
        shadowOf(locations).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 48.21; longitude = 16.37 })
        val web = miniApp()
        // the page asks; the user allows the location
        web.call("native_bc_ask_geo")
        val asked = shadowOf(activity).lastRequestedPermission
        // Only coarse location is requested.
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The grant is made on the application before the result reaches the activity, so a
        // permission check after the callback also sees it granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The location reaches the page as a javascript: URL carrying the simulated coordinates as
        // quoted strings.
        h.waitUntil("location pushed") { later(100); shadowOf(web).lastLoadedUrl == "javascript:externalSetLocation(\"48.21\", \"16.37\");" }
    }

    @Test
    fun theMiniAppInTheBottomSheetGetsTheLoyaltyDataSoundsAndStartsAPaymentWhoseResultItShows() {
        val client = h.server.client(h.sdk.privaTraID)
        // Set on the main fragment before the page loads. native_bc_ask_loyalty hands it back to
        // the page through set_loyalty_data.
        main.loyaltyData = "FAN-42"
        val web = miniApp()

        web.call("native_bc_ask_loyalty")
        assertEquals("javascript:set_loyalty_data(\"FAN-42\");", shadowOf(web).lastLoadedUrl)
        web.call("native_bc_play_sound", "YES")
        web.call("native_bc_play_sound", "HORN")
        // YES is a known sound and HORN is not, so exactly one source is recorded.
        assertEquals("a known sound plays, another none", 1, played.size)
        web.call("native_bc_vibrate")
        // native_bc_vibrate gives a 400 ms vibration, as read from the shadow vibrator.
        assertEquals(400L, shadowOf(vibrator).milliseconds)

        // a payment the page starts: its code goes to the server, the card pays, the page shows its success URL
        h.server.addQrCode("QR-PAY", "SUCCESS", null, "Order placed", "Pay at the bar")
        web.call("native_bc_initiate_payment", "bluecodesampleapp://pay?code=QR-PAY&x-success=https%3A%2F%2Fmini.example%2Fok&x-error=https%3A%2F%2Fmini.example%2Ffailed")
        h.waitUntil("the server's answer") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(listOf("Order placed", "Pay at the bar"), texts(ShadowDialog.getLatestDialog().window!!.decorView).take(2))
        // An 8.00 order with no tip, so the charge pushed below has the same 800.
        val order = h.server.pushOrder(client.id, "c1", 800, "Bar", false)
        h.waitUntil("payment shown") { boxScreen() is BCFragmentPayment && boxScreen()!!.view != null }
        boxScreen()!!.requireView().findViewById<BCWidgetViewPager>(at.privatra.sdk.ui.R.id.fragment_payment_viewpager).currentItem = 1
        h.waitUntil("approved") { synchronized(h.server) { order.state == "APPROVED" } }
        h.server.push(client.id, "charge", JSONObject().put("status", "success").put("amount", 800).put("currency", "EUR")
            .put("currency_symbol", "€").put("merchant_name", "Bar").put("card_id", "c1"))
        // Once the charge succeeds, the mini-app loads the success URL from the payment link.
        h.waitUntil("success page") { later(100); shadowOf(web).lastLoadedUrl == "https://mini.example/ok" }
    }

    @Test
    fun aCardInOnboardingContinuesInItsPortalOrIsRemovedAndTheLastPageAddsACard() {
        val client = h.server.client(h.sdk.privaTraID)
        // Looked up anew on each call, because the pages can be rebuilt and a view found earlier
        // may no longer be shown.
        val onboarding = { page(1)?.view?.findViewById<View>(at.privatra.sdk.ui.R.id.cardview_continue_onboarding_button) }
        // Three pages: c1, c2 in onboarding, and the add-card page.
        h.waitUntil("the onboarding card's page") { later(50); pager?.adapter?.count == 3 && onboarding()?.isShown == true }
        // Waits for the web fragment, keeps its URL, then backs out until page 1 is shown again,
        // so the next step starts from the card pages.
        fun openedPage(): String {
            h.waitUntil("web page") { (shown as? BCUIWebViewFragment)?.view != null }
            later(300)
            val web = shown!!.requireView().findViewById<WebView>(at.privatra.sdk.ui.R.id.privatra_sdk_ui_fragment_webview_webview)
            val url = shadowOf(web).lastLoadedUrl
            activity.onBackPressed()
            h.waitUntil("card page again") { later(50); shown is BCUICardFragment && page(1)?.view != null }
            return url
        }

        onboarding()!!.performClick()
        // The onboarding button opens the portal for card c2.
        assertTrue(openedPage().startsWith("${TokenServer.BASE_URL}/web/portal?card=c2"))
        pager!!.currentItem = 2
        h.waitUntil("add page") { later(50); page(2)?.view != null }
        later(1000)
        page(2)!!.requireView().findViewById<View>(at.privatra.sdk.ui.R.id.cardview_default_card_add_button).performClick()
        // The add page's button opens the new-card page for this client's ID.
        assertTrue(openedPage().startsWith("${TokenServer.BASE_URL}/web/new_card?client=${client.id}"))

        // the onboarding card's menu removes it, once confirmed
        pager!!.currentItem = 1
        later(1000)
        page(1)!!.requireView().findViewById<View>(at.privatra.sdk.ui.R.id.cardview_button_open_menu).performClick()
        h.waitUntil("asked") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Done once the server no longer lists c2 for the client and the pager is down to two
        // pages, c1 and the add page.
        h.waitUntil("removed") { later(50); synchronized(h.server) { "c2" !in client.cards } && pager!!.adapter!!.count == 2 }
    }
}

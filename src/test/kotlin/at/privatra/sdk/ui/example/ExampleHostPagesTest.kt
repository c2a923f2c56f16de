/*
 * Runs the example host end to end against TokenServer through ExampleHostRun and checks the
 * wallet's web pages from outside. Fragments are found by walking every fragment manager. The
 * JavaScript bridges the pages expose under the name privatra are called directly, as a page's
 * script would call them. The SDK's answers come back as javascript: URLs, which the test reads
 * from the shadow WebView's last loaded URL. Dialogs are found by their text and tapped by button
 * label. Permission requests are granted through the shadow application, then answered by calling
 * onRequestPermissionsResult by hand. payingApp and pay set up a card that can pay and a merchant
 * order for the three payment tests.
 */
package at.privatra.sdk.ui.example

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.VibratorManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetFragment
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEventOnClose
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragment
import at.privatra.sdk.ui.features.vas.VasWebViewJSBridge
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragment
import at.privatra.sdk.ui.features.webview.WebViewJSBridge
import at.privatra.sdk.ui.injection.KoinContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.token.TokenServer

/**
 * The wallet's pages from the example host, against the token server replacement: the web view page, the mini-app
 * (the wallet's footer and those it opens), the bottom sheet they open in and the message dialogs.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostPagesTest {

    /**
     * Every fragment under the host activity, depth first, with each fragment before its children,
     * so pages nested in sheets and in the payment screen are found too.
     */
    private val ExampleHostRun.fragments: List<Fragment>
        get() {
            // Recurses through childFragmentManager with no depth limit.
            fun shown(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap(::shown)
            return host.get().supportFragmentManager.fragments.flatMap(::shown)
        }

    /**
     * Returns the last match in traversal order, or null when none exists.
     */
    private inline fun <reified T> ExampleHostRun.shown(): T? = fragments.filterIsInstance<T>().lastOrNull()

    /**
     * requireView throws while the fragment has no view, which is why callers wait for view !=
     * null first.
     */
    private val Fragment.page: WebView get() = requireView().findViewById(R.id.webView)

    /**
     * A sheet counts only while its dialog shows, so a dismissed sheet still in the fragment
     * manager is not returned.
     */
    private fun ExampleHostRun.sheet(): BottomSheetFragment? = shown<BottomSheetFragment>()?.takeIf { it.dialog?.isShowing == true }

    /** The shown message dialog with this text. */
    private fun ExampleHostRun.dialog(text: String): Dialog? = fragments.filterIsInstance<DialogFragment>().mapNotNull { it.dialog }
        .firstOrNull { d -> d.isShowing && ArrayList<View>().also { d.window!!.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }

    /**
     * Waits for the dialog, then clicks the first touchable Button whose text equals the label;
     * first throws if there is no such button.
     */
    private fun ExampleHostRun.tapInDialog(text: String, button: String) {
        waitFor("dialog $text") { dialog(text) != null }
        dialog(text)!!.window!!.decorView.touchables.filterIsInstance<Button>().first { it.text.toString() == button }.performClick()
    }

    /** The mini-app in the wallet's footer, its page loaded from the token server's VAS URL. */
    private fun ExampleHostRun.footerApp(): Pair<WebView, VasWebViewJSBridge> {
        // The mini-app is a child of the payment screen; the wait ends only once its fragment has
        // a view, because page needs it.
        waitFor("the wallet's mini-app") { (screen as? BCUiPaymentFragment)?.childFragmentManager?.fragments?.any { it is BCUiVasWebViewFragment && it.view != null } == true }
        val page = screen!!.childFragmentManager.fragments.filterIsInstance<BCUiVasWebViewFragment>().single().page
        // Waits for the load itself, since the fragment can have its view before its URL is
        // loaded.
        waitFor("the mini-app's URL") { shadowOf(page).lastLoadedUrl?.startsWith(TokenServer.BASE_URL + "/web/payment_success/current?") == true }
        // Robolectric's WebView loads no page, so onPageFinished is called by hand; after it the
        // test expects the page's next javascript: call, such as the location.
        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        // The bridge is taken from the shadow under the interface name privatra, as the page's
        // script reaches it.
        return page to shadowOf(page).getJavascriptInterface("privatra") as VasWebViewJSBridge
    }

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each call sees the next
     * one, and the waits below poll until one matches.
     */
    private fun ExampleHostRun.nextStarted(): Intent? = shadowOf(host.get()).nextStartedActivity

    /**
     * The first start; the wallet has no card: the end of the tutorial and the empty wallet each ask the token server
     * for the onboarding page, which opens in a sheet.
     */
    private fun ExampleHostRun.firstStartToOnboarding() {
        // Subscribed before firstStart so neither navigation event is missed.
        val asks = KoinContext.getKoin().get<NotificationRepository>().navigationEvent.test()
        firstStart()
        // Both asks, from the tutorial's end and from the empty wallet, must arrive and a sheet
        // must show.
        waitFor("both onboarding asks") { asks.values().size == 2 && sheet() != null }
        // A wait that ends on its eleventh check. It only gives the second ask more turns to open
        // its own sheet before closeSheets runs.
        var turns = 0
        waitFor("the second ask's way to the sheet") { ++turns > 10 }
    }

    /** The user closes the sheets: two asks that come together each open the onboarding page in a sheet of its own. */
    private fun ExampleHostRun.closeSheets() {
        // Closes one sheet at a time until none shows; waiting for each dialog to close keeps
        // sheet() from returning the one just clicked.
        while (sheet() != null) {
            val sheet = sheet()!!
            sheet.requireView().findViewById<View>(R.id.closeButton).performClick()
            waitFor("sheet closed") { sheet.dialog?.isShowing != true }
        }
    }

    @Test
    fun theTutorialsEndOpensTheOnboardingPageInASheetAndThePageOpensTheBrowserAndMailGetsTheLocationAndClosesItself() = ExampleHostRun().use { run ->
        // no card yet: the token server's onboarding page opens in a sheet
        run.firstStartToOnboarding()
        // The onboarding page is the last BCUiWebViewFragment in traversal order, inside the
        // sheet.
        val page = run.shown<BCUiWebViewFragment>()!!.page
        // The URL is passed as the failure message, so a wrong URL shows in the report.
        assertTrue(shadowOf(page).lastLoadedUrl, shadowOf(page).lastLoadedUrl.startsWith(TokenServer.BASE_URL + "/web/onboarding?"))
        val privatra = shadowOf(page).getJavascriptInterface("privatra") as WebViewJSBridge

        // Opening an external URL is expected to start an ACTION_VIEW intent for it outside the
        // app.
        privatra.native_bc_open_external(TokenServer.BASE_URL + "/web/help")
        run.waitFor("browser") { run.nextStarted()?.let { it.action == Intent.ACTION_VIEW && it.dataString == TokenServer.BASE_URL + "/web/help" } == true }
        // A mailto link is overridden (true) and handed to a mail app instead of loading in the
        // page.
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "mailto:help@example.org"))
        run.waitFor("mail app") { run.nextStarted()?.dataString == "mailto:help@example.org" }

        // the page asks for the location (the web view's geolocation): explained, asked, allowed
        // (the device's location settings, as the SDK's process-wide graph sees them)
        val locations = KoinContext.getKoin().get<Context>().getSystemService(LocationManager::class.java)
        // Both providers are turned on so the SDK finds location available and goes on to ask for
        // the permission.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { shadowOf(locations).setProviderEnabled(it, true) }
        var allowed: Boolean? = null
        // Calls the chrome client as the WebView would on a page's geolocation request; the
        // callback records what the SDK allowed.
        shadowOf(page).webChromeClient.onGeolocationPermissionsShowPrompt(TokenServer.BASE_URL) { _, allow, _ -> allowed = allow }
        // The SDK first explains the request in a dialog; Continue leads to the system request.
        run.tapInDialog("Allow access to your location", "Continue")
        run.waitFor("permission asked") { shadowOf(run.host.get()).lastRequestedPermission != null }
        val asked = shadowOf(run.host.get()).lastRequestedPermission
        // Robolectric shows no system prompt, so the grant and the host's
        // onRequestPermissionsResult with PERMISSION_GRANTED are both given by hand.
        shadowOf(run.host.get().application).grantPermissions(*asked.requestedPermissions)
        run.host.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        run.waitFor("the page may locate") { allowed == true }

        // Subscribed before the close so its event is recorded.
        val closed = KoinContext.getKoin().get<NotificationRepository>().bottomSheetViewEvent.test()
        privatra.native_bc_close_webview()
        run.waitFor("sheet closed") { run.sheet() == null }
        // The event can come after the sheet has gone, so it is awaited on its own.
        closed.awaitCount(1)
        assertTrue(closed.values().single() is BottomSheetViewEventOnClose)
    }

    @Test
    fun theWalletsMiniAppReachesVibrationShareReviewAndLocationAndIsAnswered() = ExampleHostRun().use { run ->
        run.firstStart()
        val (page, privatra) = run.footerApp()
        // no Play services on this device: the location is the host's default, which the loaded page gets
        val location = ExampleHostActivity.CONFIG.defaultLocation!!.let { "javascript:externalSetLocation(\"${it.latitude}\", \"${it.longitude}\");" }
        // The last load after footerApp's onPageFinished is the location call with the host
        // config's default coordinates.
        assertEquals(location, shadowOf(page).lastLoadedUrl)

        privatra.native_bc_can_pay()
        // No card has been added yet, so the answer is false; the double semicolon is part of the
        // string the SDK builds.
        run.waitFor("answer to the page") { shadowOf(page).lastLoadedUrl == "javascript:can_pay(\"false\");;" }
        privatra.native_bc_vibrate()
        val vibrator = (run.host.get().getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        // The vibration is expected to last 400 ms.
        run.waitFor("vibration") { shadowOf(vibrator).milliseconds == 400L }
        privatra.native_bc_share_string("Look at this")
        run.waitFor("share") {
            // Sharing goes through a chooser, so the started intent carries the send intent in
            // EXTRA_INTENT.
            run.nextStarted()?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT) == "Look at this"
        }
        privatra.native_bc_request_review()
        // The review request is seen only through the log, as a message that mentions Play Store.
        run.waitFor("review asked") { ShadowLog.getLogs().any { "Play Store" in it.msg } }

        // the location: the app explains first, then asks the system
        privatra.native_bc_ask_geo()
        run.tapInDialog("Allow access to your location", "Continue")
        run.waitFor("permission asked") {
            // Only fine location is asked for.
            shadowOf(run.host.get()).lastRequestedPermission?.requestedPermissions?.toList() == listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // the user allows it: the page gets the location
        val asked = shadowOf(run.host.get()).lastRequestedPermission
        shadowOf(run.host.get().application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        run.host.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // After the grant the page gets the same location call it got at load.
        run.waitFor("location to the page") { shadowOf(page).lastLoadedUrl == location }

        // the card the user pages to is told to the page
        val client = run.h.server.client(run.h.sdk.privaTraID)
        // Timestamps 1 and 2 give the two cards an order; the forward button is then expected to
        // lead to c2.
        run.h.server.addCard(client.id, "c1", "ACTIVE", "Girocard").put("timestamp", 1)
        run.h.server.addCard(client.id, "c2", "ACTIVE", "Debit").put("timestamp", 2)
        // Makes the repository fetch the cards just added at the server.
        KoinContext.getKoin().get<CardRepository>().reloadCards()
        // The forward button shows only once a second card is there.
        run.waitFor("second card") { run.screen!!.requireView().findViewById<View>(R.id.forwardButton).isShown }
        run.screen!!.requireView().findViewById<View>(R.id.forwardButton).performClick()
        run.waitFor("card to the page") { shadowOf(page).lastLoadedUrl == "javascript:switch_privatra_card(\"c2\");" }
    }

    @Test
    fun aMiniAppOpensAnotherInASheetWithItsTitleAndOptionsThatHidesTheSheetsBarAndClosesIt() = ExampleHostRun().use { run ->
        run.firstStartToOnboarding()
        // the user closes the onboarding sheet
        run.closeSheets()
        val (_, footer) = run.footerApp()

        // options is a JSON string nested inside the JSON; title goes to the sheet's toolbar.
        footer.native_bc_open_webview_overlay_with_url(
            """{"url":"${TokenServer.BASE_URL}/web/stamps","options":"{\"mode\":\"overlay\"}","height":80,"title":"Stamps"}""")
        // The sheet shows before its mini-app has a view, so both are awaited.
        run.waitFor("mini-app sheet") { run.sheet() != null && run.sheet()!!.childFragmentManager.fragments.any { it is BCUiVasWebViewFragment && it.view != null } }
        val sheet = run.sheet()!!
        val toolbar = sheet.requireView().findViewById<Toolbar>(R.id.toolbar)
        assertEquals("Stamps", toolbar.title)
        val page = sheet.childFragmentManager.fragments.filterIsInstance<BCUiVasWebViewFragment>().single().page
        assertEquals(TokenServer.BASE_URL + "/web/stamps", shadowOf(page).lastLoadedUrl)
        // Called by hand as in footerApp; the SDK answers by defining get_overlay_params, with the
        // options re-encoded as a JSON string literal.
        shadowOf(page).webViewClient.onPageFinished(page, TokenServer.BASE_URL + "/web/stamps")
        assertEquals("javascript:window.get_overlay_params = function() { return JSON.parse(\"{\\\"mode\\\":\\\"overlay\\\"}\"); };",
            shadowOf(page).lastLoadedUrl)

        val privatra = shadowOf(page).getJavascriptInterface("privatra") as VasWebViewJSBridge
        privatra.native_bc_hide_navigation()
        // The sheet's toolbar is checked as hidden through isShown.
        run.waitFor("bar hidden") { !toolbar.isShown }
        privatra.native_bc_close_miniapp()
        run.waitFor("sheet closed") { run.sheet() == null }
    }

    @Test
    fun aMiniAppsOwnPageOpensInTheWebViewSheetAndItsPageFailingOfflineShowsTheError() = ExampleHostRun().use { run ->
        run.firstStartToOnboarding()
        run.closeSheets()
        val (page, privatra) = run.footerApp()

        // An internal link opens in a BCUiWebViewFragment inside a sheet, not in the mini-app's
        // own page.
        privatra.native_bc_open_internal(TokenServer.BASE_URL + "/web/stamps/rules")
        run.waitFor("the page in a sheet") {
            run.sheet() != null && run.shown<BCUiWebViewFragment>()?.view?.let { shadowOf(it.findViewById<WebView>(R.id.webView)).lastLoadedUrl } == TokenServer.BASE_URL + "/web/stamps/rules"
        }
        run.closeSheets()

        // offline, the mini-app's page fails to load: the wallet shows the error in its place
        shadowOf(run.host.get().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With no active network, a page start counts as a failed offline load, and the error view
        // shows in the page's place.
        shadowOf(page).webViewClient.onPageStarted(page, shadowOf(page).lastLoadedUrl, null)
        run.waitFor("the error") { run.screen!!.requireView().findViewById<View>(R.id.bcuiWebViewError).isShown }
    }

    @Test
    fun aMiniAppsPaymentWithoutACardAsksInADialogWhoseCancelClosesItAndWhoseOtherActionOffersACard() = ExampleHostRun().use { run ->
        run.firstStartToOnboarding()
        run.closeSheets()
        val (_, privatra) = run.footerApp()

        // With no card, a payment request opens the dialog titled No card available.
        privatra.native_bc_initiate_payment("QR-STAMP")
        run.tapInDialog("No card available", "Cancel")
        run.waitFor("dialog closed") { run.dialog("No card available") == null }
        // Cancel closes the dialog and opens no sheet.
        assertTrue(run.sheet() == null)

        privatra.native_bc_initiate_payment("QR-STAMP")
        // The same request again; this time the dialog's other action, Add card, is expected to
        // open the onboarding page in a sheet.
        run.tapInDialog("A card is needed to use this service.", "Add card")
        run.waitFor("onboarding page") { run.sheet() != null && run.shown<BCUiWebViewFragment>()?.view != null }
        assertTrue(run.dialog("No card available") == null)
    }

    /** The footer's mini-app of a wallet whose card can pay (the server's switch for it, an active card with its barcode). */
    private fun ExampleHostRun.payingApp(): Triple<WebView, VasWebViewJSBridge, TokenServer.Client> {
        firstStartToOnboarding()
        closeSheets()
        val client = h.server.client(h.sdk.privaTraID)
        client.uiSdkConfig = JSONObject().put("card_header_camera_button", true)
        h.server.addCard(client.id, "c1", "ACTIVE", "Girocard")
        KoinContext.getKoin().get<CardRepository>().reloadCards()
        // The mini-app is fetched after the reload so its page sees the card.
        val (page, privatra) = footerApp()
        // the device's player for the payment's sound
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        // the page asks until the card's barcode has loaded
        waitFor("the card can pay") { privatra.native_bc_can_pay(); shadowOf(page).lastLoadedUrl == "javascript:can_pay(\"true\");;" }
        // The server's entry for PAYMENT; its second text is the dialog that pay taps Continue in.
        h.server.addQrCode(PAYMENT, "SUCCESS", null, "Order placed", "Confirm the payment on your card")
        return Triple(page, privatra, client)
    }

    /**
     * The page's payment code goes to the token server, whose answer shows; then the merchant's payment comes to the
     * card's payment page: its confirm or cancel button, once shown.
     */
    private fun ExampleHostRun.pay(privatra: VasWebViewJSBridge, client: TokenServer.Client, button: Int): Pair<TokenServer.Order, View> {
        // The payment code carries the success, error and cancel URLs the page is sent to at the
        // end.
        privatra.native_bc_initiate_payment(PAYMENT)
        tapInDialog("Confirm the payment on your card", "Continue")
        // The order is pushed only after the dialog; the card's payment page then shows its
        // confirm and cancel buttons.
        val order = h.server.pushOrder(client.id, "c1", 500, "Stamp shop", false)
        // Searched again on each call, since the payment page's buttons appear only once the order
        // arrives.
        val shown = { screen!!.requireView().withDescendants().firstOrNull { it.id == button && it.isShown } }
        waitFor("payment page") { shown() != null }
        return order to shown()!!
    }

    @Test
    fun aMiniAppsPaymentWithACardIsConfirmedOnTheCardsPaymentPageAndThePageLoadsItsSuccessUrl() = ExampleHostRun().use { run ->
        val (page, privatra, client) = run.payingApp()
        val (order, confirm) = run.pay(privatra, client, R.id.confirmButton)
        confirm.performClick()
        // The order's state is read under the server's lock, like every read of the server's data
        // here.
        run.waitFor("approved at the server") { synchronized(run.h.server) { order.state == "APPROVED" } }
        // The success charge ends the payment; the page is then sent to its success URL.
        run.h.server.push(client.id, "charge", charge("success", 500, "Stamp shop"))
        run.waitFor("the page's success URL") { shadowOf(page).lastLoadedUrl == "https://mini.example/ok" }
    }

    @Test
    fun aMiniAppsPaymentCancelledOnThePaymentPageOrFailedAtTheServerLoadsThePagesCancelOrErrorUrl() = ExampleHostRun().use { run ->
        val (page, privatra, client) = run.payingApp()
        // The cancel button is taken from a first order; that order must leave PENDING at the
        // server.
        val (declined, cancel) = run.pay(privatra, client, R.id.cancelButton)
        cancel.performClick()
        run.waitFor("the page's cancel URL") { shadowOf(page).lastLoadedUrl == "https://mini.example/cancelled" }
        run.waitFor("declined at the server") { synchronized(run.h.server) { declined.state != "PENDING" } }

        // A second payment from the same page, this time confirmed; a failure charge sends the
        // page to its error URL.
        val (_, confirm) = run.pay(privatra, client, R.id.confirmButton)
        confirm.performClick()
        run.h.server.push(client.id, "charge", charge("failure", 500, "Stamp shop"))
        run.waitFor("the page's error URL") { shadowOf(page).lastLoadedUrl == "https://mini.example/failed" }
    }

    @Test
    fun theResultOfAPaymentThatAMiniAppInASheetAskedForOpensInASheet() = ExampleHostRun().use { run ->
        val (_, footer, client) = run.payingApp()
        footer.native_bc_open_webview_overlay_with_url(
            """{"url":"${TokenServer.BASE_URL}/web/stamps","options":"{\"mode\":\"overlay\"}","height":80,"title":"Stamps"}""")
        // Looked up on each call and null until the sheet shows with a mini-app view, so a page
        // recreated in the sheet is still found.
        fun sheetPage() = run.sheet()?.childFragmentManager?.fragments?.filterIsInstance<BCUiVasWebViewFragment>()?.lastOrNull()?.takeIf { it.view != null }?.page
        run.waitFor("mini-app sheet") { sheetPage()?.let { shadowOf(it).lastLoadedUrl } == TokenServer.BASE_URL + "/web/stamps" }
        val page = sheetPage()!!
        shadowOf(page).webViewClient.onPageFinished(page, TokenServer.BASE_URL + "/web/stamps")

        // The payment comes from the sheet's mini-app, not the footer's, so its result is expected
        // inside the sheet.
        val (order, confirm) = run.pay(shadowOf(page).getJavascriptInterface("privatra") as VasWebViewJSBridge, client, R.id.confirmButton)
        confirm.performClick()
        run.waitFor("approved at the server") { synchronized(run.h.server) { order.state == "APPROVED" } }
        run.h.server.push(client.id, "charge", charge("success", 500, "Stamp shop"))
        run.waitFor("the success URL in a sheet") { sheetPage()?.let { shadowOf(it).lastLoadedUrl } == "https://mini.example/ok" }
    }

    /**
     * The payment code shared by all payment tests; its x-success, x-error and x-cancel values are
     * the URLs those tests wait for.
     */
    private companion object {
        /** A mini-app's payment code: the URLs the page's result goes to. */
        const val PAYMENT = "examplehost://pay?code=STAMPS-5&x-success=https%3A%2F%2Fmini.example%2Fok" +
            "&x-error=https%3A%2F%2Fmini.example%2Ffailed&x-cancel=https%3A%2F%2Fmini.example%2Fcancelled"
    }
}

package at.privatra.sdk.ui.wallet

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.bluetooth.VendingMachineStandIn
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.TokenSdkHarness
import at.privatra.sdk.ui.BCFragmentCard
import at.privatra.sdk.ui.BCFragmentDialogOverlay
import at.privatra.sdk.ui.BCFragmentPayment
import at.privatra.sdk.ui.BCFragmentPaymentDone
import at.privatra.sdk.ui.BCFragmentScanner
import at.privatra.sdk.ui.BCUtilBarcodeTimeoutManager
import at.privatra.sdk.ui.BCWidgetViewPager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.presentation.views.webview.BCUIWebViewFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import dk.oblarel.privatra.HostForTests
import dk.oblarel.privatra.HostForTests.later
import dk.oblarel.privatra.HostForTests.texts
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.token.TokenServer
import stubs.vending.VendingServer

/**
 * The wallet screen as the app's deep link opens it, against the token server replacement: cards, barcodes, pushed
 * payments, the card picker, QR codes, the card menu.
 */
@RunWith(RobolectricTestRunner::class)
class WalletScreenTest {
    private lateinit var h: TokenSdkHarness
    private lateinit var client: TokenServer.Client
    private lateinit var wallet: HostForTests.Wallet

    @Before
    fun setUp() {
        h = HostForTests.withWallet("c1" to "Girocard", "c2" to "Mastercard")
        client = h.server.client(h.sdk.privaTraID)
    }

    @After
    fun tearDown() {
        if (::h.isInitialized) h.stop()
    }

    /** The app opened by the link, once the SDK knows the wallet as the server now has it; its cards' barcodes fetched. */
    private fun open(link: String = "bluecodesampleapp://retailer?retailerId=4711", active: Int = 2) {
        h.result<List<BCCard>> { h.sdk.getCards(it) }
        val fetched = synchronized(h.server) { client.barcodes.size }
        wallet = HostForTests.openWallet(link)
        waitFor("cards and their barcodes") { wallet.pager?.adapter?.count == 3 && synchronized(h.server) { client.barcodes.size >= fetched + active } }
    }

    private val screen get() = wallet.screen!!
    private fun page(i: Int): BCFragmentCard = wallet.page(i)!!
    private fun boxScreen(i: Int) = wallet.boxScreen(i)
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    private fun shortCodes() = synchronized(h.server) { client.barcodes.map { it.takeLast(6) } }

    /** Waits while the screen's delayed steps (posted for later) run. */
    private fun waitFor(what: String, condition: () -> Boolean) = h.waitUntil(what) { later(50); condition() }

    /** The URL the SDK's web page loaded; back returns to the card page. */
    private fun openedPage(): String {
        waitFor("web page") { (wallet.shown as? BCUIWebViewFragment)?.view != null }
        later(300)
        val url = shadowOf(wallet.shown!!.requireView().findViewById<WebView>(R.id.privatra_sdk_ui_fragment_webview_webview)).lastLoadedUrl
        wallet.activity.onBackPressed()
        waitFor("card page again") { wallet.page(0)?.view != null }
        return url
    }

    /** The QR code the scanner of the first card reads. */
    private fun scan(text: String) {
        later(1000)
        page(0).requireView().findViewById<View>(R.id.cardview_button_open_scanner).performClick()
        waitFor("scanner") { page(0).childFragmentManager.findFragmentByTag("bcfragmentscannertag")?.view != null }
        val scanner = page(0).childFragmentManager.findFragmentByTag("bcfragmentscannertag")!!
        val callback = BCFragmentScanner::class.java.getDeclaredField("barcodeCallback").apply { isAccessible = true }
        (callback.get(scanner) as BarcodeCallback).barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
    }

    @Test
    fun eachCardShowsItsBarcodeAndAnExpiredOneAsksForANewOne() {
        open()
        val first = page(0).requireView()
        assertEquals("Girocard", text(first, R.id.cardview_custom_card_title))
        assertEquals("Mastercard", text(page(1).requireView(), R.id.cardview_custom_card_title))
        val shown = text(first, R.id.privatrabox_barcode_number)
        assertTrue(shown in shortCodes())

        // four minutes after it came, the barcode's timer reports it expired
        val timeouts = BCUtilBarcodeTimeoutManager::class.java.getDeclaredField("timeouts").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (timeouts.get(null) as HashMap<String, Long>)["c1"] = System.currentTimeMillis() - 4 * 60 * 1000
        screen.onBarcodeExpired("c1")
        waitFor("expiry shown") { (boxScreen(0) as? BCFragmentPaymentDone)?.view != null }
        assertTrue(text(boxScreen(0)!!.requireView(), R.id.fragment_payment_done_error_message).startsWith("Your code has expired"))

        // the refresh leaves the screen; opened again, the card has a fresh barcode
        page(0).requireView().findViewById<View>(R.id.privatrabox_payment_container).performClick()
        later(100)
        assertTrue(wallet.activity.isFinishing)
        open()
        assertNull(boxScreen(0))
        assertNotEquals(shown, text(page(0).requireView(), R.id.privatrabox_barcode_number))
    }

    @Test
    fun withNoActiveCardTheHintIsShownOnceAndATapClosesIt() {
        client.cards.values.forEach { it.put("state", "ONBOARDING") }
        val hint = { wallet.activity.supportFragmentManager.findFragmentByTag("privatra_sdk_ui_dialog_overlay") as BCFragmentDialogOverlay? }
        open(active = 0)
        waitFor("hint") { hint()?.view != null }
        val view = hint()!!.requireView()
        assertEquals("Show this code at the checkout, or tap the scanner to pay by QR code.",
            text(view, R.id.privatra_sdk_ui_dialog_overlay_hint))
        view.findViewById<View>(R.id.privatra_sdk_ui_dialog_overlay_layout).performClick()
        later(100)
        assertNull(hint())
        wallet.activity.finish()

        open(active = 0)
        later(500)
        assertNull(hint())
    }

    @Test
    fun aFailedChargeShowsTheErrorAndAPaymentLeftWithoutApprovalIsDeclined() {
        open()
        val order = h.server.pushOrder(client.id, "c1", 500, "Kiosk", false)
        waitFor("payment shown") { boxScreen(0) is BCFragmentPayment }
        h.server.push(client.id, "charge", JSONObject().put("status", "failure").put("amount", 500).put("currency", "EUR")
            .put("currency_symbol", "€").put("merchant_name", "Kiosk").put("card_id", "c1"))
        waitFor("error shown") { (boxScreen(0) as? BCFragmentPaymentDone)?.view != null }
        assertEquals(View.VISIBLE, boxScreen(0)!!.requireView().findViewById<View>(R.id.fragment_payment_done_error_container).visibility)

        val second = h.server.pushOrder(client.id, "c1", 700, "Kiosk", false)
        waitFor("second payment shown") { boxScreen(0) is BCFragmentPayment }
        // the user leaves the app's screen
        wallet.activity.onBackPressed()
        wallet.controller.pause().stop().destroy()
        h.waitUntil("declined") { synchronized(h.server) { second.state == "CANCELLED" } }
        assertEquals("PENDING", order.state)
    }

    @Test
    fun theMCommerceRequestOffersSeveralCardsOrPaysWithTheOneAndReturnsToTheShop() {
        val link = "bluecodesampleapp://request-barcode?mcomToken=T1&price=250&merchant=Shop&x-success=shop%3A%2F%2Fok" +
            "&x-error=shop%3A%2F%2Ffailed&x-cancel=shop%3A%2F%2Fcancel"
        val returned = { shadowOf(wallet.activity).nextStartedActivity?.dataString }
        open(link)
        waitFor("picker") { screen.childFragmentManager.findFragmentByTag("bcfragmentcardselecttag")?.view != null }
        // the user leaves the wallet: the shop hears the request was cancelled
        wallet.controller.pause()
        assertEquals("shop://cancel", returned())
        wallet.activity.finish()

        // one card: no choice, its payment is swiped; the server approves the card's barcode for the shop's token
        client.cards["c2"]!!.put("state", "SUSPENDED")
        open(link, active = 1)
        later(500)
        assertNull(screen.childFragmentManager.findFragmentByTag("bcfragmentcardselecttag"))
        waitFor("the one card's payment") { (boxScreen(0) as? BCFragmentPayment)?.view != null }
        boxScreen(0)!!.requireView().findViewById<BCWidgetViewPager>(R.id.fragment_payment_viewpager).currentItem = 1
        waitFor("approved") { synchronized(h.server) { h.server.order("T1")?.state == "APPROVED" } }
        val barcode = h.server.order("T1")!!.barcode
        assertEquals(text(page(0).requireView(), R.id.privatrabox_barcode_number), barcode.takeLast(6))
        waitFor("back to the shop") { shadowOf(wallet.activity).peekNextStartedActivity() != null }
        assertEquals("shop://ok?code=T1&info=$barcode", returned())
        wallet.activity.finish()

        client.cards["c1"]!!.put("state", "SUSPENDED")
        open(link, active = 0)
        assertEquals("shop://failed?error=NO_ACTIVE_CARD", returned())
    }

    @Test
    fun theScannerHandsACodeToTheServerAndRefusesAVendingMachineLinkOnACardWithoutThem() {
        h.server.addQrCode("QR-PROMO", "SUCCESS", null, "Voucher added", "Two drinks for one")
        h.server.addQrCode("QR-OLD", "ERROR", null, "Voucher used", "This code was redeemed")
        shadowOf(h.context as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        open()
        for ((code, answer) in listOf("QR-PROMO" to listOf("Voucher added", "Two drinks for one"),
                "QR-OLD" to listOf("Voucher used", "This code was redeemed"))) {
            scan(code)
            waitFor("answer to $code") { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertEquals(answer, texts(ShadowDialog.getLatestDialog().window!!.decorView).take(2))
            ShadowDialog.getLatestDialog().dismiss()
        }

        scan("https://venue.example/connect?ssid=manual")
        waitFor("refused") { (boxScreen(0) as? BCFragmentPaymentDone)?.view != null }
        assertTrue(text(boxScreen(0)!!.requireView(), R.id.fragment_payment_done_error_message).isNotEmpty())
    }

    @Test
    fun theCardMenuClearsItsUnreadBadgeAndAPushedLoyaltyMessageOpensItsPage() {
        client.cards["c1"]!!.put("unread_messages", 2)
        open()
        val badge = { page(0).requireView().findViewById<View>(R.id.cardview_button_open_menu_badge).visibility }
        assertEquals(View.VISIBLE, badge())
        later(1000)
        page(0).requireView().findViewById<View>(R.id.cardview_button_open_menu).performClick()
        assertTrue(openedPage().startsWith("${TokenServer.BASE_URL}/web/portal?"))
        assertNotEquals(View.VISIBLE, badge())

        h.server.pushLoyaltyMessage(client.id, "A free drink at the bar", "${TokenServer.BASE_URL}/web/offers/1", "webview",
            "#FFC000", "#202020")
        val loyalty = screen.requireView().findViewById<View>(R.id.payment_screen_loyalty_notification)
        waitFor("loyalty card") { loyalty.visibility == View.VISIBLE }
        assertEquals("A free drink at the bar", text(loyalty, R.id.loyalty_message))
        loyalty.performClick()
        assertEquals(View.GONE, loyalty.visibility)
        assertEquals("${TokenServer.BASE_URL}/web/offers/1", openedPage())
    }

    /**
     * On a device with Bluetooth LE and location on and the permissions granted, the PrisaNo card's scanner reads the
     * machine's link and the machine advertises once the vending screen scans: the screen's list.
     */
    private fun vendingScreenFor(machine: VendingMachineStandIn): RecyclerView {
        val app = h.context as android.app.Application
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(provider, true)
        }
        client.cards["c1"]!!.getJSONObject("features").put("prisano", true)
        open()
        scan("https://venue.example/connect?ssid=${machine.name}")
        waitFor("vending screen") { page(0).childFragmentManager.findFragmentByTag("bcfragmentbluebutag")?.view != null }
        later(500)
        machine.advertise()
        return page(0).childFragmentManager.findFragmentByTag("bcfragmentbluebutag")!!.requireView()
            .findViewById(R.id.fragment_prisano_recyclerview)
    }

    @Test
    fun theOldPrisaNoScreenShowsTheConnectedMachinesProductsAndPaysTheChosenOneAtTheMachine() {
        val vending = VendingServer()
        vending.addMachine("PrisaNo-7", 7, "Kiosk", 3, VendingServer.Product(1, "Water", 1, 20), VendingServer.Product(2, "Cola", 2, 50))
        vending.start()
        try {
            val machine = VendingMachineStandIn("PrisaNo-7", "00:11:22:33:44:55")
            val list = vendingScreenFor(machine)
            waitFor("the machine's products") { list.isShown && list.childCount == 2 }
            assertEquals(listOf("€ 1.20", "€ 2.50"), texts(list))
            assertEquals(listOf("CONNECT PrisaNo-7"), machine.received)

            list.getChildAt(1).performClick()
            waitFor("payment shown") { (boxScreen(0) as? BCFragmentPayment)?.view != null }
            assertEquals(listOf("€ 2.50"), texts(boxScreen(0)!!.requireView()))

            // swiped: the token server approves the card's barcode for the machine's token, and the vending server,
            // told with that token, has the machine vend
            boxScreen(0)!!.requireView().findViewById<BCWidgetViewPager>(R.id.fragment_payment_viewpager).currentItem = 1
            waitFor("sale shown") { (boxScreen(0) as? BCFragmentPaymentDone)?.view != null }
            assertEquals("Payment done", text(boxScreen(0)!!.requireView(), R.id.fragment_payment_done_header))
            assertEquals(listOf("CONNECT", "VEND 2", "END"), machine.received.map { it.substringBeforeLast(" ") })
        } finally {
            vending.stop()
        }
    }

    @Test
    fun theOldPrisaNoScreenHandsAnOfflineMachineTheCardsBarcodeAndShowsItsSale() {
        val machine = VendingMachineStandIn("BB42", "00:11:22:33:44:77")
        vendingScreenFor(machine)
        waitFor("barcode at the machine") { machine.barcode != null }
        assertEquals(text(page(0).requireView(), R.id.privatrabox_barcode_number), machine.barcode!!.takeLast(6))
        machine.vend(2, 50, "Kiosk")
        waitFor("sale shown") { (boxScreen(0) as? BCFragmentPaymentDone)?.view != null }
    }
}

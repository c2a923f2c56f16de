package at.privatra.sdk.ui.wallet

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.location.LocationManager
import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.bluetooth.VendingMachineStandIn
import stubs.vending.VendingServer
import android.app.ActivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.TokenSdkHarness
import at.privatra.sdk.ui.BCCardFragmentPagerAdapter
import at.privatra.sdk.ui.BCFragmentCard
import at.privatra.sdk.ui.BCFragmentPayment
import at.privatra.sdk.ui.BCFragmentPaymentDone
import at.privatra.sdk.ui.BCFragmentScanner
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import at.privatra.sdk.ui.BCMCommerceManager
import at.privatra.sdk.ui.BCMCommerceManagerImpl
import at.privatra.sdk.ui.BCPaymentScreen
import at.privatra.sdk.ui.BCUtilBarcodeTimeoutManager
import at.privatra.sdk.ui.BCUtilTokenHandler
import at.privatra.sdk.ui.BCWidgetViewPager
import at.privatra.sdk.ui.R
import info.hoang8f.android.segmented.SegmentedGroup
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.token.TokenServer
import java.time.Duration

/** The wallet screen against the token server replacement: cards, barcodes, pushed payments, the card picker, QR codes. */
@RunWith(RobolectricTestRunner::class)
class WalletScreenTest {
    private val h = TokenSdkHarness()
    private lateinit var client: TokenServer.Client
    private lateinit var activity: AppCompatActivity
    private lateinit var screen: BCPaymentScreen
    private val notifications = mutableListOf<List<Any?>>()
    private val urls = mutableListOf<Pair<String, BCPaymentScreen.BCUICardsViewListener.BCUIUrlType>>()

    @Before
    fun setUp() {
        // the wallet's singletons outlive a test: a token handler bound to the last test's SDK, an m-commerce session,
        // the tip callback of the last payment's value page
        for (type in listOf(BCUtilTokenHandler::class.java, BCMCommerceManagerImpl::class.java)) {
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        BCFragmentCard.setTippingCallback(null)
        h.start()
        client = h.registerAndUnlock()
        h.server.addCard(client.id, "c1", "ACTIVE", "Girocard").put("timestamp", 1)
        h.server.addCard(client.id, "c2", "ACTIVE", "Mastercard").put("timestamp", 2)
    }

    @After
    fun tearDown() {
        h.stop()
    }

    /** The wallet screen as the card fragment places it, once the SDK knows the wallet (as after the unlock). */
    private fun open(active: Int = 2) {
        h.result<List<BCCard>> { h.sdk.getCards(it) }
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // the app in the foreground (the process lifecycle is the first test's, so it is moved here) and its task with
        // the wallet on top, as the system reports them to the app
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        if (!process.currentState.isAtLeast(Lifecycle.State.STARTED)) process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo().apply {
            topActivity = activity.componentName
        }))
        screen = BCPaymentScreen.newInstance()
        screen.setNotificationListener { _, title, message, error, _ -> notifications.add(listOf(title, message, error)) }
        screen.setBCUICardsViewListener(object : BCPaymentScreen.BCUICardsViewListener {
            override fun showUrl(url: String, type: BCPaymentScreen.BCUICardsViewListener.BCUIUrlType) {
                urls.add(url to type)
            }

            override fun showError(e: BCTokenException) {}
        })
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        h.waitUntil("cards and their barcodes") { pager.adapter!!.count == 3 && synchronized(h.server) { client.barcodes.size >= active } }
    }

    private val pager get() = screen.requireView().findViewById<BCWidgetViewPager>(R.id.payment_screen_cards_viewpager)
    private fun page(i: Int): BCFragmentCard = (pager.adapter as BCCardFragmentPagerAdapter).getRegisteredFragment(i)
    private fun boxScreen(i: Int): Fragment? = page(i).childFragmentManager.findFragmentByTag("privatra_sdk_ui_privatrabox_screen")
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    private fun shortCodes() = synchronized(h.server) { client.barcodes.map { it.takeLast(6) } }

    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    /** Waits while the screen's delayed steps (posted for later) run. */
    private fun waitFor(what: String, condition: () -> Boolean) = h.waitUntil(what) { later(50); condition() }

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
        val expired = boxScreen(0)!!
        assertTrue(text(expired.requireView(), R.id.fragment_payment_done_error_message).startsWith("Your code has expired"))

        // the refresh leaves the screen; opened again, the card has a fresh barcode
        page(0).requireView().findViewById<View>(R.id.privatrabox_payment_container).performClick()
        assertTrue(activity.isFinishing)
        open(active = 4)
        assertNull(boxScreen(0))
        assertNotEquals(shown, text(page(0).requireView(), R.id.privatrabox_barcode_number))
    }

    @Test
    fun aPushedPaymentIsShownOnItsCardAndApprovedWithATip() {
        open()
        val order = h.server.pushOrder(client.id, "c2", 2000, "Stadium Bar", true)
        h.waitUntil("payment shown") { boxScreen(1) is BCFragmentPayment }
        val card = page(1).requireView()
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.cardview_tipping_view).visibility)
        card.findViewById<SegmentedGroup>(R.id.cardview_tipping_segmented_percent).check(R.id.button10)

        // swiped: the payment is approved on the server with the tip (10 % of 20.00)
        boxScreen(1)!!.requireView().findViewById<BCWidgetViewPager>(R.id.fragment_payment_viewpager).currentItem = 1
        h.waitUntil("approved") { synchronized(h.server) { order.state == "APPROVED" } }
        assertEquals(200, order.tip)

        h.server.push(client.id, "charge", JSONObject().put("status", "success").put("amount", 2200).put("currency", "EUR")
            .put("currency_symbol", "€").put("merchant_name", "Stadium Bar").put("card_id", "c2"))
        h.waitUntil("success shown") { (boxScreen(1) as? BCFragmentPaymentDone)?.view != null }
        assertEquals("Payment done", text(boxScreen(1)!!.requireView(), R.id.fragment_payment_done_header))
    }

    @Test
    fun aPaymentLeftWithoutApprovalIsDeclinedAndAFailedChargeShowsTheError() {
        open()
        val order = h.server.pushOrder(client.id, "c1", 500, "Kiosk", false)
        h.waitUntil("payment shown") { boxScreen(0) is BCFragmentPayment }
        h.server.push(client.id, "charge", JSONObject().put("status", "failure").put("amount", 500).put("currency", "EUR")
            .put("currency_symbol", "€").put("merchant_name", "Kiosk").put("card_id", "c1"))
        h.waitUntil("error shown") { (boxScreen(0) as? BCFragmentPaymentDone)?.view != null }
        assertEquals(View.VISIBLE, boxScreen(0)!!.requireView().findViewById<View>(R.id.fragment_payment_done_error_container).visibility)

        val second = h.server.pushOrder(client.id, "c1", 700, "Kiosk", false)
        h.waitUntil("second payment shown") { boxScreen(0) is BCFragmentPayment }
        activity.supportFragmentManager.beginTransaction().remove(screen).commitNow()
        h.waitUntil("declined") { synchronized(h.server) { second.state == "CANCELLED" } }
        assertEquals("PENDING", order.state)
    }

    @Test
    fun theMCommerceCardPickerOffersSeveralCardsSkipsForOneAndEndsWithoutAny() {
        val link = "venue://request-barcode?mcomToken=T1&price=250&merchant=Shop&x-success=shop%3A%2F%2Fok&x-error=shop%3A%2F%2Ffailed"
        val manager = BCMCommerceManager.Builder.create()
        manager.initWithIntentData(Uri.parse(link))
        open()
        h.waitUntil("picker") { screen.childFragmentManager.findFragmentByTag("bcfragmentcardselecttag")?.view != null }
        activity.finish()

        h.server.client(client.id).cards["c2"]!!.put("state", "SUSPENDED")
        manager.initWithIntentData(Uri.parse(link))
        open(active = 3)
        later(500)
        assertNull(screen.childFragmentManager.findFragmentByTag("bcfragmentcardselecttag"))
        waitFor("the one card's payment") { boxScreen(0) is BCFragmentPayment }
        activity.finish()

        h.server.client(client.id).cards["c1"]!!.put("state", "SUSPENDED")
        manager.initWithIntentData(Uri.parse(link))
        open(active = 0)
        assertEquals("shop://failed?error=NO_ACTIVE_CARD", shadowOf(activity).nextStartedActivity?.dataString)
    }

    @Test
    fun theScannerHandsACodeToTheServerAndRefusesAVendingMachineLinkOnACardWithoutThem() {
        h.server.addQrCode("QR-PROMO", "SUCCESS", null, "Voucher added", "Two drinks for one")
        h.server.addQrCode("QR-OLD", "ERROR", null, "Voucher used", "This code was redeemed")
        shadowOf(h.context as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        open()
        fun scan(text: String) {
            later(1000)
            page(0).requireView().findViewById<View>(R.id.cardview_button_open_scanner).performClick()
            waitFor("scanner") { page(0).childFragmentManager.findFragmentByTag("bcfragmentscannertag")?.view != null }
            val scanner = page(0).childFragmentManager.findFragmentByTag("bcfragmentscannertag")!!
            val callback = BCFragmentScanner::class.java.getDeclaredField("barcodeCallback").apply { isAccessible = true }
            (callback.get(scanner) as BarcodeCallback).barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
        }
        scan("QR-PROMO")
        h.waitUntil("answer") { notifications.isNotEmpty() }
        scan("QR-OLD")
        h.waitUntil("second answer") { notifications.size == 2 }
        assertEquals(listOf(listOf("Voucher added", "Two drinks for one", false), listOf("Voucher used", "This code was redeemed", true)),
            notifications)

        scan("https://venue.example/connect?ssid=manual")
        waitFor("refused") { (boxScreen(0) as? BCFragmentPaymentDone)?.view != null }
        assertTrue(text(boxScreen(0)!!.requireView(), R.id.fragment_payment_done_error_message).isNotEmpty())
    }

    @Test
    fun theCardMenuOpensTheSessionsPortalAndAPushedLoyaltyMessageOpensItsPage() {
        h.server.client(client.id).cards["c1"]!!.put("unread_messages", 2)
        open()
        val card = page(0).requireView()
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.cardview_button_open_menu_badge).visibility)
        later(1000)
        card.findViewById<View>(R.id.cardview_button_open_menu).performClick()
        // the portal of the card's barcode session, or (once a wallet refresh replaced the card) the wallet's
        h.waitUntil("portal") { urls.isNotEmpty() }
        val (url, type) = urls.single()
        assertEquals(BCPaymentScreen.BCUICardsViewListener.BCUIUrlType.PORTAL, type)
        assertTrue(url, url.matches(Regex("${TokenServer.BASE_URL}/web/portal\\?(card=c1&session=\\d+|client=${client.id})&uses_new_url_scheme=1")))
        assertEquals(View.INVISIBLE, card.findViewById<View>(R.id.cardview_button_open_menu_badge).visibility)

        h.server.pushLoyaltyMessage(client.id, "A free drink at the bar", "${TokenServer.BASE_URL}/web/offers/1", "webview",
            "#FFC000", "#202020")
        val loyalty = screen.requireView().findViewById<View>(R.id.payment_screen_loyalty_notification)
        h.waitUntil("loyalty card") { loyalty.visibility == View.VISIBLE }
        assertEquals("A free drink at the bar", text(loyalty, R.id.loyalty_message))
        loyalty.performClick()
        assertEquals("${TokenServer.BASE_URL}/web/offers/1" to BCPaymentScreen.BCUICardsViewListener.BCUIUrlType.MESSAGE, urls.last())
        assertEquals(View.GONE, loyalty.visibility)
    }

    @Test
    fun theOldPrisaNoScreenConnectsTheScannedMachineWithTheCardsBarcodeAndShowsItsSale() {
        val vending = VendingServer()
        try {
            val app = h.context as android.app.Application
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            val locations = app.getSystemService(LocationManager::class.java)
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            BCBluetoothManager.Instance.instance = null
            BCBluetoothManager.Instance.init(app, BCBluetoothManager.Environment.STAGING, vending.start())
            h.server.client(client.id).cards["c1"]!!.getJSONObject("features").put("prisano", true)
            open()
            val machine = VendingMachineStandIn("BB42", "00:11:22:33:44:77")
            later(1000)
            page(0).requireView().findViewById<View>(R.id.cardview_button_open_scanner).performClick()
            waitFor("scanner") { page(0).childFragmentManager.findFragmentByTag("bcfragmentscannertag")?.view != null }
            val scanner = page(0).childFragmentManager.findFragmentByTag("bcfragmentscannertag")!!
            val callback = BCFragmentScanner::class.java.getDeclaredField("barcodeCallback").apply { isAccessible = true }
            (callback.get(scanner) as BarcodeCallback).barcodeResult(BarcodeResult(Result("https://venue.example/connect?ssid=BB42", null, null,
                BarcodeFormat.QR_CODE), null))
            waitFor("vending screen") { page(0).childFragmentManager.findFragmentByTag("bcfragmentbluebutag")?.view != null }
            // the machine is seen once the screen's checks (Bluetooth, location) have started its scan
            later(500)
            machine.advertise()
            waitFor("barcode at the machine") { machine.barcode != null }
            assertEquals(text(page(0).requireView(), R.id.privatrabox_barcode_number), machine.barcode!!.takeLast(6))

            machine.vend(2, 50, "Kiosk")
            waitFor("sale shown") { (boxScreen(0) as? BCFragmentPaymentDone)?.view != null }
        } finally {
            vending.stop()
            BCBluetoothManager.Instance.instance = null
        }
    }
}

package at.privatra.sdk.ui.example

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.view.View
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.bluetooth.VendingMachineStandIn
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.features.card.BCUiCardFragment
import at.privatra.sdk.ui.features.card.cardcell.CardCellFragment
import at.privatra.sdk.ui.features.genericchooser.GenericChooserFragment
import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoFragment
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEvent
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnError
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnRequestPayment
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnSuccess
import at.privatra.sdk.ui.features.prisano.product.ChooseProductFragment
import at.privatra.sdk.ui.features.scan.BCUiScanFragmentImpl
import at.privatra.sdk.ui.features.scan.BCUiScanViewModel
import at.privatra.sdk.ui.injection.KoinContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.vending.VendingServer
import java.time.Duration
import java.util.Collections

/**
 * The scanner and the vending machines (PrisaNo) from the example host's wallet, against the token server
 * replacement, the vending server replacement and a vending machine stand-in over Robolectric's Bluetooth.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostVendingTest {
    /** The venue's vending machine PrisaNo-7 at the vending server, and its stand-in over Bluetooth. */
    private val vending = VendingServer().apply {
        addMachine("PrisaNo-7", 7, "Kiosk", 3, VendingServer.Product(1, "Water", 1, 20), VendingServer.Product(2, "Cola", 2, 50))
    }
    private lateinit var machine: VendingMachineStandIn
    private lateinit var hears: BroadcastReceiver

    /** The PrisaNo events the SDK sends the host. */
    private val heard = Collections.synchronizedList(mutableListOf<BCUiPrisanoViewEvent>())

    @Before
    fun venue() {
        vending.start()
        machine = VendingMachineStandIn("PrisaNo-7", "00:11:22:33:44:55")
        hears = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                heard += intent.getSerializableExtra(BCUiEvent.EXTRAS_KEY) as BCUiPrisanoViewEvent
            }
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(hears, IntentFilter(BCUiPrisanoViewEvent.actionName))
    }

    @After
    fun hostGone() {
        vending.stop()
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(hears)
        // the next test is a fresh process, whose host starts the Bluetooth SDK afresh
        BCBluetoothManager.Instance.instance = null
    }

    /**
     * The user's card [name] at the server, which the wallet loads with its code; the user allows camera and Bluetooth.
     */
    private fun ExampleHostRun.walletWithScanner(name: String, prisaNo: Boolean = false) {
        firstStart()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)

        val card = h.server.addCard(h.sdk.privaTraID, "c1", "ACTIVE", name)
        card.getJSONObject("features").put("prisano", prisaNo)
        // the server's switch for this wallet: the header's camera button, which lets the card pay
        h.server.client(h.sdk.privaTraID).uiSdkConfig = JSONObject().put("card_header_camera_button", true)
        KoinContext.getKoin().get<CardRepository>().reloadCards()
        // the card pays once its code is loaded
        waitFor("the card's scan icon and code") { scanIcon() != null && shown<CardCellFragment>()?.view?.findViewById<View>(R.id.barcodeContainer)?.isShown == true }
    }

    /** The user taps the scan icon and holds the camera over [code]. */
    private fun ExampleHostRun.scan(code: String) {
        scanIcon()!!.performClick()
        waitFor("scanner") { scanner()?.view?.isShown == true }
        scanner()!!.getViewModel<BCUiScanViewModel>().scanCallback.barcodeResult(BarcodeResult(Result(code, null, null, BarcodeFormat.QR_CODE), null))
        waitFor("scanner closed") { scanner() == null }
    }

    /** The shown card header's scan icon (the wallet's own header is hidden when the card screen shows one). */
    private fun ExampleHostRun.scanIcon(): View? {
        return host.get().window.decorView.withDescendants().firstOrNull { it.id == R.id.iconScanCode && it.isShown }
    }

    private fun ExampleHostRun.scanner() = all().filterIsInstance<BCUiScanFragmentImpl>().firstOrNull()

    @Test
    fun theScannerFromTheWalletPostsTheCodeToTheTokenServerAndShowsItsAnswer() = ExampleHostRun().use { run ->
        run.walletWithScanner("Girocard")
        run.h.server.addQrCode("QR-STAMP", "SUCCESS", null, "Stamp collected", "3 of 10")
        run.scan("QR-STAMP")
        run.waitFor("the server's answer") { "Stamp collected" in run.texts() && "3 of 10" in run.texts() }
    }

    /** From the wallet with a PrisaNo card: the machine's connect link scanned, PrisaNo finds the machine. */
    private fun ExampleHostRun.atTheMachine() {
        walletWithScanner("Girocard", prisaNo = true)
        scan("https://venue.example/connect?ssid=PrisaNo-7")
        waitFor("PrisaNo scanning") {
            shown<BCUiPrisanoFragment>() != null && shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isNotEmpty()
        }
        machine.advertise()
    }

    /** At the machine, PrisaNo connects to it and shows its products; the user chooses the one in grid row [row]. */
    private fun ExampleHostRun.chooseAtTheMachine(row: Int) {
        atTheMachine()
        waitFor("product grid") { shown<ChooseProductFragment>()?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount == 2 }
        // the sheet's window lays the grid out (Robolectric's dialog window does not run that frame)
        val grid = shown<ChooseProductFragment>()!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        grid.layout(grid.left, grid.top, grid.right, grid.top + grid.measuredHeight)
        assertEquals(2, grid.childCount)
        assertEquals(listOf("CONNECT PrisaNo-7"), machine.received)
        grid.getChildAt(row).performClick()
    }

    /** The card's page, once it asks to pay the machine's payment request (the PrisaNo sheet closed for it). */
    private fun ExampleHostRun.paymentPage(): View {
        waitFor("the machine's payment request") { heard.any { it is BCUiPrisanoViewEventOnRequestPayment } }
        waitFor("PrisaNo closed") { shown<BCUiPrisanoFragment>() == null }
        val cell = shown<CardCellFragment>()!!.requireView()
        waitFor("payment page") { cell.findViewById<View>(R.id.paymentOverlayView).isShown && cell.findViewById<View>(R.id.confirmButton).isShown }
        return cell
    }

    /** The machine's frames that start with [text], once it got one; the payload goes out in parts, each after a delay on the main thread's clock. */
    private fun ExampleHostRun.machineGets(text: String) = waitFor("the machine gets $text") {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        synchronized(machine.received) { machine.received.any { it.startsWith(text) } }
    }

    @Test
    fun aConnectLinkOpensPrisaNoWhichConnectsToTheMachineShowsItsProductsAndTheChosenOneIsAskedToBePaid() = ExampleHostRun().use { run ->
        run.chooseAtTheMachine(1)
        val cell = run.paymentPage()
        val payment = (heard.first() as BCUiPrisanoViewEventOnRequestPayment).paymentData
        assertEquals(250, payment.amount)
        assertEquals("Kiosk", payment.merchant)
        // confirmed on the card's payment page, the vending server has the machine vend, and its drop shows the
        // success there
        assertEquals("€2.50", cell.findViewById<TextView>(R.id.amount).text.toString())
        cell.findViewById<View>(R.id.confirmButton).performClick()
        run.waitFor("confirmed page") { cell.findViewById<TextView>(R.id.messageText).text.toString() == "Payment confirmed" }
        run.machineGets("VEND 2")
        val icon = cell.findViewById<ImageView>(R.id.messageImage)
        run.waitFor("success page") { shadowOf(icon.drawable)?.createdFromResId == R.drawable.bcui_ic_success && icon.isShown }
        assertTrue(BCUiPrisanoViewEventOnSuccess in heard)
    }

    @Test
    fun declinedOnTheCardsPaymentPageThePurchaseIsAbortedAtTheMachineAndTheCardShowsItsBarcodeAgain() = ExampleHostRun().use { run ->
        run.chooseAtTheMachine(1)
        val cell = run.paymentPage()
        run.shown<BCUiCardFragment>()!!.requireView().findViewById<View>(R.id.cancelButton).performClick()
        run.machineGets("ABORT PrisaNo-7")
        run.waitFor("barcode") { cell.findViewById<View>(R.id.barcodeContainer).isShown && !cell.findViewById<View>(R.id.paymentOverlayView).isShown }
        assertTrue(synchronized(machine.received) { machine.received.none { it.startsWith("VEND") } })
    }

    @Test
    fun aProductTheVendingServerRefusesEndsThePurchaseWithTheErrorOnTheCardsPaymentPage() = ExampleHostRun().use { run ->
        vending.soldOut("PrisaNo-7", 2)
        run.chooseAtTheMachine(1)
        val icon = run.shown<CardCellFragment>()!!.requireView().findViewById<ImageView>(R.id.messageImage)
        run.waitFor("failure page") { icon.drawable?.let { shadowOf(it).createdFromResId } == R.drawable.bcui_ic_error && icon.isShown }
        run.waitFor("the error") { "Something went wrong" in run.texts() && "Could not connect to the vending machine." in run.texts() }
        assertTrue(heard.single() is BCUiPrisanoViewEventOnError)
        run.machineGets("ABORT PrisaNo-7")
    }

    @Test
    fun aMachineThatDoesNotAnswerTheConnectEndsPrisaNoWithTheError() = ExampleHostRun().use { run ->
        machine.silent = true
        run.atTheMachine()
        run.machineGets("CONNECT PrisaNo-7")
        // the connect waits 20 seconds for the machine's answer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        run.waitFor("the error") { "Something went wrong" in run.texts() && "Could not connect to the vending machine." in run.texts() }
        assertTrue(heard.single() is BCUiPrisanoViewEventOnError)
        assertTrue(run.shown<ChooseProductFragment>() == null)
    }

    @Test
    fun aPaidProductThatDoesNotDropShowsTheFailureOnTheCardsPaymentPage() = ExampleHostRun().use { run ->
        machine.failsToVend = true
        run.chooseAtTheMachine(1)
        val cell = run.paymentPage()
        cell.findViewById<View>(R.id.confirmButton).performClick()
        run.machineGets("VEND 2")
        val icon = cell.findViewById<ImageView>(R.id.messageImage)
        run.waitFor("failure page") { shadowOf(icon.drawable)?.createdFromResId == R.drawable.bcui_ic_error && icon.isShown }
        run.waitFor("the error") { "Vending failed." in run.texts() }
        assertTrue(heard.last() is BCUiPrisanoViewEventOnError)
        assertTrue(BCUiPrisanoViewEventOnSuccess !in heard)
    }

    /** From the wallet with a PrisaNo card, the scanner's Bluetooth button: PrisaNo looks for machines in its chooser. */
    private fun ExampleHostRun.bluetoothButton() {
        walletWithScanner("Girocard", prisaNo = true)
        scanIcon()!!.performClick()
        waitFor("scanner") { scanner()?.view?.isShown == true }
        scanner()!!.requireView().findViewById<View>(R.id.bluetoothButton).performClick()
        waitFor("PrisaNo scanning") {
            shown<BCUiPrisanoFragment>() != null && shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isNotEmpty()
        }
        assertTrue(shown<GenericChooserFragment>() != null)
    }

    @Test
    fun theScannersBluetoothButtonListsTheMachinesFoundAndPrisaNoConnectsToTheChosenOne() = ExampleHostRun().use { run ->
        run.bluetoothButton()
        machine.advertise()
        run.waitFor("the machine listed") { run.shown<GenericChooserFragment>()?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount == 1 }
        // the sheet's window lays the list out (Robolectric's dialog window does not run that frame)
        val list = run.shown<GenericChooserFragment>()!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        list.layout(list.left, list.top, list.right, list.top + list.measuredHeight)
        val row = list.getChildAt(0)
        assertEquals("Kiosk", row.findViewById<TextView>(R.id.title).text.toString())
        row.performClick()
        run.waitFor("product grid") { run.shown<ChooseProductFragment>()?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount == 2 }
        assertEquals(listOf("CONNECT PrisaNo-7"), machine.received)
    }

    @Test
    fun theScannersBluetoothButtonLooksForMachinesAndItsCancelClosesItAndPrisaNo() = ExampleHostRun().use { run ->
        run.bluetoothButton()
        run.scanner()!!.requireView().findViewById<View>(R.id.cancelButton).performClick()
        run.waitFor("scanner and PrisaNo closed") { run.scanner() == null && run.shown<BCUiPrisanoFragment>() == null }
        assertTrue(run.scanIcon()!!.isShown)
    }

    private inline fun <reified T : Fragment> ExampleHostRun.shown(): T? =
        all().filterIsInstance<T>().firstOrNull { it.view?.isShown == true }

}

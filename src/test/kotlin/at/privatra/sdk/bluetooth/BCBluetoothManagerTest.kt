/*
 * Drives BCBluetoothManager and the vending machines it finds under Robolectric against a local
 * VendingServer, where only `online` is registered, as machine 7 named "Kiosk" with two products.
 * Callback results are recorded as strings in `events` and found machines in `found`. runUntil
 * polls these by advancing the main looper's clock and pausing briefly in real time so background
 * work can post back. scan and connect are the shared setup; the tests then walk product choice,
 * payment, drop, disconnect, timeouts and parcelling.
 */
package at.privatra.sdk.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Parcel
import app.messages.LogUtil
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.vending.VendingServer

@RunWith(RobolectricTestRunner::class)
class BCBluetoothManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = VendingServer()
    private val events = java.util.Collections.synchronizedList(mutableListOf<String>())
    private val found = java.util.Collections.synchronizedList(mutableListOf<BCVendingMachine>())
    private val online = VendingMachineStandIn("PrisaNo-7", "00:11:22:33:44:55")
    private val offline = VendingMachineStandIn("BB42", "00:11:22:33:44:66")
    private lateinit var endpoint: String

    /**
     * Each manager callback becomes one string, e.g. a scan ending with two machines and no error
     * records "finished 2 null".
     */
    private val managerCallback = object : BCBluetoothManager.BCBluetoothManagerCallback {
        override fun didFinishScanForVendingMachines(vendingMachines: List<BCVendingMachine>?, exception: Exception?) {
            events.add("finished ${vendingMachines?.size} $exception")
        }
        override fun onBluetoothPermissionMissing(permissionNames: Array<String>) {
            events.add("missing ${permissionNames.toList()}")
        }
        override fun didFindVendingMachine(vendingMachine: BCVendingMachine) {
            found.add(vendingMachine)
        }
    }

    private val machineCallbacks = object : BCVendingMachine.BCVendingMachineConnectionCallback,
        BCVendingMachine.BCVendingMachineProductCallback {
        override fun didConnect(bcVendingMachine: BCVendingMachine, exception: Exception?) {
            events.add("connected ${exception?.message}")
        }
        override fun didDisconnect(bcVendingMachine: BCVendingMachine, exception: Exception?) {
            events.add("disconnected")
        }
        override fun requestPayment(bcVendingMachine: BCVendingMachine, exception: Exception?) {
            events.add("pay ${bcVendingMachine.amount} ${bcVendingMachine.currency} ${exception?.message}")
        }
        // Only a drop delivered on the main looper is recorded, so a drop on any other thread
        // makes runUntil("dropped ...") fail.
        override fun didDropProduct(bcVendingMachine: BCVendingMachine, exception: Exception?) {
            // the app's screens take the drop on the main thread
            if (Looper.myLooper() == Looper.getMainLooper()) events.add("dropped ${exception?.message}")
        }
    }

    @Before
    fun setUp() {
        // Clears the shared manager so each test starts uninitialised; the first test's expected
        // get() failure depends on it.
        BCBluetoothManager.Instance.instance = null
        // Permissions, BLE support and an enabled adapter are granted up front; the permission
        // test denies one again to reach the missing-permission callback.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Prices are given as whole and hundredths parts, so Water is 120 and Cola 250 in the
        // payment events.
        server.addMachine("PrisaNo-7", 7, "Kiosk", 3,
            VendingServer.Product(1, "Water", 1, 20), VendingServer.Product(2, "Cola", 2, 50))
        // start returns the server's base URL, which scan passes to init so online machines are
        // resolved against this server.
        endpoint = server.start()
    }

    @After
    fun tearDown() = server.stop()

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun runUntil(event: String) = runUntil({ events.contains(event) }, event)

    private fun runUntil(done: () -> Boolean, what: String) {
        // Up to 300 rounds of 50 ms looper time, so at most 15 s of virtual time and about 3 s of
        // real sleep before failing with the events seen.
        repeat(300) {
            idle(50)
            if (done()) return
            Thread.sleep(10)
        }
        fail("no '$what' in $events")
    }

    private fun scan(vararg machines: VendingMachineStandIn): BCBluetoothManager {
        val manager = BCBluetoothManager.Instance.init(app, BCBluetoothManager.Environment.STAGING, endpoint)
        manager.setCallback(managerCallback)
        manager.startScanForVendingMachines()
        machines.forEach { it.advertise() }
        // Waits until exactly as many machines are reported found as were advertised.
        runUntil({ found.size == machines.size }, "found ${machines.size}")
        return manager
    }

    private fun connect(machine: VendingMachineStandIn, key: String): BCVendingMachine {
        scan(machine)
        val vm = found.single()
        vm.setConnectionCallback(machineCallbacks)
        vm.setProductCallback(machineCallbacks)
        vm.connect(key)
        runUntil("connected null")
        return vm
    }

    @Test
    fun getFailsBeforeInitAndInitConfiguresTheSharedManager() {
        try {
            BCBluetoothManager.Instance.get()
            fail("get() before init")
        } catch (expected: RuntimeException) {
        }
        val manager = BCBluetoothManager.Instance.init(app, BCBluetoothManager.Environment.SANDBOX)
        assertSame(manager, BCBluetoothManager.Instance.get())
        assertEquals(BCBluetoothManager.Environment.SANDBOX, BCBluetoothManager.Instance.instance.environment)
        // init also sets the shared logger's level; the test pins the value it expects.
        assertEquals(3, LogUtil.logger.logLevel)
    }

    @Test
    fun scanKeepsMachineNamesResolvesOnlineOnesOverRestAndEndsAfterTenSeconds() {
        val unknown = VendingMachineStandIn("bf-unknown", "00:11:22:33:44:77")
        val headset = VendingMachineStandIn("Headset", "00:11:22:33:44:88")
        scan(online, offline)
        unknown.advertise()
        headset.advertise()
        idle(500)
        // Only the two vending machines are reported: "PrisaNo-7" shows the server's name "Kiosk"
        // and "BB42" is listed as "42", while "bf-unknown" and "Headset" add nothing.
        assertEquals(listOf("42", "Kiosk"), found.map { it.name }.sorted())
        assertEquals(listOf(BCVendingMachineState.NOT_CONNECTED), found.map { it.state }.distinct())

        // Ten seconds of looper time let the scan run out; it then reports the two machines and no
        // error.
        idle(10_000)
        runUntil("finished 2 null")
    }

    @Test
    fun scanWithoutPermissionReportsTheMissingOne() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val manager = BCBluetoothManager.Instance.init(app, BCBluetoothManager.Environment.STAGING, endpoint)
        manager.setCallback(managerCallback)
        manager.startScanForVendingMachines()
        // Only the denied permission is named, and no scan result has arrived, since events holds
        // just this one entry.
        assertEquals(listOf("missing [${Manifest.permission.BLUETOOTH_SCAN}]"), events)
    }

    @Test
    fun onlineSessionWithProductChosenInTheAppEndsWithTheDrop() {
        val vm = connect(online, "unused")
        // After connecting, the online machine offers its products for choosing in the app.
        assertEquals(BCVendingMachineState.APP_PRODUCT_SELECTION, vm.state)
        assertEquals(listOf("Water", "Cola"), vm.products.map { it.name })

        vm.didSelectProduct(vm.products[1])
        // Choosing Cola (2 and 50) asks for 250.
        runUntil("pay 250 EUR null")
        assertEquals(BCVendingMachineState.APP_PRODUCT_SELECTED, vm.state)

        // finalizePayment takes the machine's own token and a barcode; the drop then arrives on
        // the main thread and the machine receives an END message.
        vm.finalizePayment(vm.token!!, "barcode")
        runUntil("dropped null")
        runUntil({ online.received.last().startsWith("END ") }, "END")
        assertEquals(BCVendingMachineState.VENDING_COMPLETE, vm.state)
    }

    @Test
    fun productChosenOnTheMachineIsPaidThroughFinalizePayment() {
        val vm = connect(online, "unused")
        // The product is chosen on the machine itself, id 1 (Water), which asks for 120.
        online.select(1)
        runUntil("pay 120 EUR null")
        assertEquals(BCVendingMachineState.PRODUCT_SELECTED, vm.state)

        vm.finalizePayment(vm.token!!, "barcode")
        runUntil("dropped null")
        assertTrue(online.received.any { it.startsWith("VEND 1 ") })
    }

    @Test
    fun offlineMachineAgreesAKeyGetsTheBarcodeAndReportsErrorsAndDrops() {
        val vm = connect(offline, "4711")
        idle(500)
        // With the offline machine, the key passed to connect becomes the machine's barcode, and
        // the state is SESSION_STARTED rather than APP_PRODUCT_SELECTION.
        assertEquals("4711", offline.barcode)
        assertEquals(BCVendingMachineState.SESSION_STARTED, vm.state)

        // a report whose encrypted part ends in an escaped DLE, right before the ETX
        offline.fail(3) { it[it.size - 2] == 0x10.toByte() && it[it.size - 3] == 0x10.toByte() }
        // Error code 3 from the machine's report arrives as the drop callback's exception message.
        runUntil("dropped Vending machine error 3.")
        // a report whose random IV begins with the id of the key exchange's answer
        offline.vend(2, 50, "Kiosk") { it[1] == BCBluetoothPayloadUtil.MessageID.CRYPTO_RESPONSE.messageId }
        runUntil("dropped null")
        // The amount comes from the report, 2 and 50 giving 250, and the merchant name likewise.
        assertEquals(250, vm.amount)
        assertEquals("Kiosk", vm.merchant)
    }

    @Test
    fun disconnectSendsTheAbortPayloadAndASilentMachineTimesOut() {
        val vm = connect(online, "unused")
        vm.disconnect()
        runUntil("disconnected")
        assertEquals("ABORT PrisaNo-7", online.received.last())
        assertEquals(BCVendingMachineState.NOT_CONNECTED, vm.state)

        online.silent = true
        vm.connect("unused")
        // Twenty seconds of looper time with the machine not answering let the connect attempt
        // fail with its error message.
        idle(20_000)
        runUntil("connected Could not connect to the vending machine.")
    }

    @Test
    fun machineThatDoesNotVendWithinAMinuteReportsTheDropFailure() {
        val vm = connect(online, "unused")
        vm.didSelectProduct(vm.products[0])
        runUntil("pay 120 EUR null")
        online.silent = true
        vm.finalizePayment(vm.token!!, "barcode")
        // Waits for PAYMENT_DONE first, so the minute below runs from a completed payment.
        runUntil({ vm.state == BCVendingMachineState.PAYMENT_DONE }, "PAYMENT_DONE")
        // A minute of looper time with no vend leads to the drop failure message.
        idle(60_000)
        runUntil("dropped The product could not be vended.")
    }

    @Test
    fun machineAndProductsSurviveAParcel() {
        val vm = BCVendingMachineImpl()
        vm.uniqueId = 7
        vm.name = "Kiosk"
        vm.state = BCVendingMachineState.PAYMENT_DONE
        vm.encodedPayload = byteArrayOf(2, 65, 3)
        vm.amount = 250
        vm.autoConnect = true
        vm.products = arrayListOf(BCVendingMachineProductImpl().apply { uniqueId = 2; name = "Cola"; amount = 2; amountDecimal = 50 })
        val parcel = Parcel.obtain()
        vm.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)

        val copy = BCVendingMachine.CREATOR.createFromParcel(parcel) as BCVendingMachineImpl
        assertEquals(listOf(7, "Kiosk", BCVendingMachineState.PAYMENT_DONE, 250, true),
            listOf(copy.uniqueId, copy.name, copy.state, copy.amount, copy.autoConnect))
        assertEquals(vm.encodedPayload.toList(), copy.encodedPayload.toList())
        assertEquals(listOf(2, "Cola", 2, 50), copy.products.map { listOf(it.uniqueId, it.name, it.amount, it.amountDecimal) }.single())
        // The Bluetooth device is not restored from the parcel.
        assertNull(copy.device)
    }
}

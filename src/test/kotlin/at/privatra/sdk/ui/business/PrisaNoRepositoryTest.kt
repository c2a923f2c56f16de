/*
 * Runs a vending session through PrisaNoRepositoryImpl, over a BCBluetoothManager pointed at a
 * local VendingServer. The steps are: a scan for a machine id, VendingMachineStandIn advertising,
 * the connection, the barcode the card provider hands over, and a vend whose success event ends
 * the session. Robolectric shadows make Bluetooth available (permissions, the BLE feature, an
 * enabled adapter) before the manager is built. runUntil then turns the main looper in slices
 * while the machine answers.
 */
package at.privatra.sdk.ui.business

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.bluetooth.VendingMachineStandIn
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.prisano.PrisaNoRepositoryImpl
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEvent
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnSuccess
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.injection.KoinContext
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.vending.VendingServer

@RunWith(RobolectricTestRunner::class)
class PrisaNoRepositoryTest {
    /**
     * Started inside the test, where server.start()'s result is passed to the Bluetooth manager;
     * stopped in tearDown.
     */
    private val server = VendingServer()

    @After
    fun tearDown() {
        server.stop()
        // The Bluetooth manager is process-wide like the token SDK; clearing it keeps this test's
        // instance out of the next test.
        BCBluetoothManager.Instance.instance = null
        SdkStart.stop()
    }

    /**
     * Polls at most 300 times. Each round moves the main looper's clock 50 ms ahead and then
     * sleeps 10 ms of real time, so the limit is about 15 s of looper time and at least 3 s of
     * real time before the test fails naming what it waited for.
     */
    private fun runUntil(what: String, done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(10)
        }
        fail("no $what")
    }

    @Test
    fun theScannedMachineIsConnectedWithTheCurrentBarcodeAndItsDropIsReported() {
        SdkStart.start(BCUiConfig(BCUiEnvironment.STAGING))
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // SdkStart.start already made a Bluetooth manager; clearing it lets init build a STAGING
        // one with what server.start() returns.
        BCBluetoothManager.Instance.instance = null
        val bluetooth = BCBluetoothManager.Instance.init(app, BCBluetoothManager.Environment.STAGING, server.start())
        val koin = KoinContext.getKoin()
        // A fixed card provider whose currentBarcode the repository is expected to hand to the
        // machine, as the barcode assert checks.
        koin.get<ProviderRepository>().cardProvider = object : BCUiCardProvider {
            override val canPay = true
            override val currentBarcode = "998877665544"
            override val currentContractId: String? = null
            override val payableAccounts = emptyList<BCUiPayableAccount>()
            override val currentPayableAccount: BCUiPayableAccount? = null
        }
        val events = mutableListOf<BCUiPrisanoViewEvent>()
        val notifications = koin.get<NotificationRepository>()
        // The subscriber can run off the test thread, so events is guarded by its own lock both
        // here and in the wait below.
        notifications.prisanoViewEvent.subscribe { synchronized(events) { events += it } }
        // Built by hand so it works with this test's Bluetooth manager.
        val prisaNo = PrisaNoRepositoryImpl(bluetooth, koin.get(), BCTokenManager.Instance.get(), notifications)
        val machine = VendingMachineStandIn("BB42", "00:11:22:33:44:66")

        // The scan for BB42 starts first; the machine with that id advertises only after it.
        runBlocking { prisaNo.startScanForVendingMachines("BB42") }
        machine.advertise()
        runUntil("connection") { prisaNo.connectedVendingMachine.blockingFirst().value != null }
        assertEquals("42", prisaNo.connectedVendingMachine.blockingFirst().value!!.title)
        runUntil("barcode at the machine") { machine.barcode != null }
        assertEquals("998877665544", machine.barcode)

        // The machine reports a vend; the repository is expected to post
        // BCUiPrisanoViewEventOnSuccess.
        machine.vend(2, 50, "Kiosk")
        runUntil("drop") { synchronized(events) { BCUiPrisanoViewEventOnSuccess in events } }
        // a drop ends the session: a new purchase needs a new scan
        assertEquals(null, prisaNo.connectedVendingMachine.blockingFirst().value)
        // The list of found machines is emptied as well.
        assertEquals(emptyList<Any>(), prisaNo.vendingMachines.blockingFirst())
    }
}

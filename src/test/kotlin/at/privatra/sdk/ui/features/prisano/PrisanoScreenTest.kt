/*
 * Builds the PrisaNo screen's view model over a real Bluetooth manager pointed at a local vending
 * server replacement. Robolectric fakes the Bluetooth permissions, the BLE feature and an enabled
 * adapter. A fixed card provider supplies one payable account, so the path the flow takes depends
 * only on that account. The test checks that an account not enabled for PrisaNo gets a single
 * not-supported dialog request, even when initialize runs twice. tearDown stops the server and
 * clears the Bluetooth manager's singleton before stopping the SDK.
 */
package at.privatra.sdk.ui.features.prisano

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.BCUiPrisanoNotSupportedError
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.prisano.PrisaNoRepositoryImpl
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.navigation.DialogNavigationRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.vending.VendingServer

@RunWith(RobolectricTestRunner::class)
class PrisanoScreenTest {
    /**
     * Started in screen, which passes the result of start() to the Bluetooth manager, and stopped
     * in tearDown.
     */
    private val server = VendingServer()
    /**
     * The last constructor argument is the PrisaNo flag, which the test copies to false for the
     * unsupported case.
     */
    private val prisaNoAccount = BCUiPayableAccount("c2", "PN-2", "PrisaNo", null, true)

    @After
    fun tearDown() {
        server.stop()
        BCBluetoothManager.Instance.instance = null
        SdkStart.stop()
    }

    /** The screen's view model over the Bluetooth SDK and the vending replacement, paying with [account]. */
    private fun screen(account: BCUiPayableAccount): Pair<BCUiPrisanoViewModel, PrisaNoRepositoryImpl> {
        SdkStart.start()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Reset so that init below starts from an empty singleton, as tearDown also leaves it.
        BCBluetoothManager.Instance.instance = null
        val bluetooth = BCBluetoothManager.Instance.init(app, BCBluetoothManager.Environment.STAGING, server.start())
        val koin = KoinContext.getKoin()
        // A fixed provider that can pay, has a barcode and no contract, and has the given account
        // as its only and current payable account.
        koin.get<ProviderRepository>().cardProvider = object : BCUiCardProvider {
            override val canPay = true
            override val currentBarcode = "998877665544"
            override val currentContractId: String? = null
            override val payableAccounts = listOf(account)
            override val currentPayableAccount: BCUiPayableAccount? = account
        }
        val notifications = koin.get<NotificationRepository>()
        val prisaNo = PrisaNoRepositoryImpl(bluetooth, koin.get(), BCTokenManager.Instance.get(), notifications)
        // The repository is returned as well, so tests can reach it. This test ignores it.
        return BCUiPrisanoViewModel(app, koin.get(), notifications, prisaNo, koin.get()) to prisaNo
    }

    @Test
    fun anAccountWithoutPrisaNoGetsTheNotSupportedDialog() {
        val (model, _) = screen(prisaNoAccount.copy(isPrisano = false))
        // Subscribed before initialize, so the dialog request is caught.
        val requests = model.navigationRequest.notifications.test()

        model.initialize(null)
        // the view recreated after a rotation, on the retained view model, starts the flow no second time
        model.initialize(null)

        // single() fails if the second initialize posted another request.
        val dialog = requests.values().single() as DialogNavigationRequest
        assertEquals(BCUiPrisanoNotSupportedError.message, dialog.model.text)
    }
}

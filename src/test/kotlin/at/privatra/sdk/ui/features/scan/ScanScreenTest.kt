/*
 * Checks the scanner screen with PrisaNo enabled and the camera permission granted. It shows a
 * camera preview and a Bluetooth button, posts a decoded code once on the notification
 * repository's scan stream, and pauses the preview. Cancel and Bluetooth taps are reported as
 * their own events. With PrisaNo disabled, the Bluetooth button is gone. The scanner's decode
 * callback is called directly with built results, so no camera frames are needed.
 */
package at.privatra.sdk.ui.features.scan

import android.Manifest
import android.view.View
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.features.ScreenHost
import at.privatra.sdk.ui.injection.KoinContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {

    @After
    fun stopSdk() = SdkStart.stop()

    /**
     * Wraps the text as a QR code result with no raw bytes, no result points and no source data.
     */
    private fun scanned(text: String) = BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)

    @Test
    fun aScannedCodeIsPostedOnceAndTheButtonsReportTheirTaps() {
        SdkStart.start(BCUiConfig(BCUiEnvironment.STAGING, sdkHost = "venue", enablePrisaNo = true))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val events = mutableListOf<BCUiScanViewEvent>()
        // Events may be posted off the main thread, so the list is guarded by its own lock here
        // and again where waitFor reads it.
        KoinContext.getKoin().get<NotificationRepository>().scanViewEvent.subscribe { synchronized(events) { events += it } }
        val scanner = BCUiScanFragment.createInstance()
        val host = ScreenHost(scanner)
        val preview = scanner.requireView().findViewById<View>(R.id.preview)
        // The preview becomes visible only after the screen's camera setup has run on the looper.
        host.waitFor("camera preview") { preview.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, scanner.requireView().findViewById<View>(R.id.bluetoothButton).visibility)

        // The cast reaches the fragment implementation to get its Koin view model, whose scan
        // callback is the one the camera would call.
        val callback = (scanner as BCUiScanFragmentImpl).getViewModel<BCUiScanViewModel>().scanCallback
        callback.barcodeResult(scanned("https://localhost/connect?ssid=BB42"))
        // the same code again (the camera sees it in the next frame) is no new scan
        callback.barcodeResult(scanned("https://localhost/connect?ssid=BB42"))
        // The preview is paused after the accepted scan.
        host.waitFor("paused preview") { preview.visibility == View.INVISIBLE }
        scanner.requireView().findViewById<View>(R.id.cancelButton).performClick()
        scanner.requireView().findViewById<View>(R.id.bluetoothButton).performClick()
        // Expects three events: the scan, the close and the Bluetooth tap. A second scan event
        // would make four, and the wait would fail.
        host.waitFor("button events") { synchronized(events) { events.size == 3 } }

        val scan = events[0] as BCUiScanViewEventOnScan
        assertEquals("https://localhost/connect?ssid=BB42", scan.code)
        // Close and Bluetooth are compared as objects and in any order. Only the scan must come
        // first.
        assertTrue(events.containsAll(listOf(BCUiScanViewEventOnClose, BCUiScanViewEventOnBluetoothButton)))
    }

    @Test
    fun withoutPrisaNoTheScannerHasNoBluetoothButton() {
        SdkStart.start(BCUiConfig(BCUiEnvironment.STAGING, sdkHost = "venue", enablePrisaNo = false))
        val scanner = BCUiScanFragment.createInstance()
        ScreenHost(scanner)
        assertEquals(View.GONE, scanner.requireView().findViewById<View>(R.id.bluetoothButton).visibility)
    }
}

package at.privatra.sdk.ui.features.scan

import android.Manifest
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnQrCodeScanned
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.libraries.com.google.zxing.Lib__ResultPoint
import at.privatra.sdk.ui.libraries.com.journeyapps.barcodescanner.Lib__BarcodeCallback
import at.privatra.sdk.ui.libraries.com.journeyapps.barcodescanner.Lib__BarcodeResult
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.utils.rx.subscribeIO
import at.privatra.sdk.ui.utils.rx.subscribeMain
import nd.a_2
import ud.k_2
import yb.b
import yb.d_2

internal class BCUiScanViewModel(
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    val disposables = a_2()

    /**
     * Assigning the service immediately publishes the camera permission state; a null service
     * counts as denied.
     */
    var permissionService: PermissionService? = null
        set(value) {
            field = value
            permissionsGrantedRelay.accept(value?.isPermissionGranted(Manifest.permission.CAMERA) ?: false)
        }

    private val permissionsGrantedRelay: b<Boolean> = b()
    val cancelPressed: d_2<Unit> = d_2()
    val bluetoothPressed: d_2<Unit> = d_2()

    val onPause: d_2<Unit> = d_2()
    val onResume: d_2<Unit> = d_2()

    /**
     * A null published value reads as false.
     */
    val permissionsGranted: Boolean
        get() = permissionsGrantedRelay.a.get() ?: false

    val showPrisaNo: Boolean
        get() = settingsRepository.getConfig().enablePrisaNo

    /**
     * Null results and repeats of the last text are ignored, so the same code twice in a row posts
     * once, even after resuming. A new code posts the scan, pauses the preview, then posts a
     * tracking event.
     */
    val scanCallback = object : Lib__BarcodeCallback {
        private var lastText: String? = null
        override fun barcodeResult(result: Lib__BarcodeResult?) {
            result ?: return
            if (result.text != null && result.text != lastText) {
                lastText = result.text
                notificationRepository.post(BCUiScanViewEventOnScan(result.text))
                onPause.accept(Unit)
                notificationRepository.post(
                    BCUiTrackingEventOnQrCodeScanned(providerRepository.cardProvider?.currentContractId)
                )
            }
        }

        override fun possibleResultPoints(resultPoints: List<Lib__ResultPoint?>?) = Unit
    }

    /**
     * A granted permission resumes the preview, and any bottom sheet or dialog event also resumes
     * it.
     */
    init {
        disposables.a(k_2(permissionsGrantedRelay, 0).subscribeMain { granted ->
            if (granted) onResume.accept(Unit)
        })
        disposables.a(cancelPressed.subscribeMain {
            notificationRepository.post(BCUiScanViewEventOnClose)
        })
        disposables.a(bluetoothPressed.subscribeMain {
            notificationRepository.post(BCUiScanViewEventOnBluetoothButton)
        })

        disposables.a(notificationRepository.bottomSheetViewEvent.subscribeIO { onResume.accept(Unit) })
        disposables.a(notificationRepository.dialogEvent.subscribeIO { onResume.accept(Unit) })
    }

    /**
     * Releases every subscription made in init.
     */
    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}

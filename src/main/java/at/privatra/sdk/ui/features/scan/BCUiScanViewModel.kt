/*
 * Turns camera permission, button taps, decoded barcodes and outside bottom sheet or dialog events
 * into notification posts and into onPause or onResume signals for the fragment. Permission is
 * kept in a BehaviorRelay fed by the permissionService setter. A new decoded code emits onPause,
 * while a grant or any bottom sheet or dialog event emits onResume. One container holds all
 * subscriptions until onCleared.
 */
package at.privatra.sdk.ui.features.scan

import android.Manifest
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnQrCodeScanned
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.utils.rx.subscribeIO
import at.privatra.sdk.ui.utils.rx.subscribeMain
import com.google.zxing.ResultPoint
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import io.reactivex.disposables.CompositeDisposable

internal class BCUiScanViewModel(
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    val disposables = CompositeDisposable()

    /**
     * A null service leaves the flag false, and each assignment re-reads the permission.
     */
    var permissionService: PermissionService? = null
        set(value) {
            field = value
            permissionsGrantedRelay.accept(value?.isPermissionGranted(Manifest.permission.CAMERA) ?: false)
        }

    private val permissionsGrantedRelay: BehaviorRelay<Boolean> = BehaviorRelay.create()
    val cancelPressed: PublishRelay<Unit> = PublishRelay.create()
    val bluetoothPressed: PublishRelay<Unit> = PublishRelay.create()

    val onPause: PublishRelay<Unit> = PublishRelay.create()
    val onResume: PublishRelay<Unit> = PublishRelay.create()

    /**
     * This reads false until the setter has run, because the relay starts with no value.
     */
    val permissionsGranted: Boolean
        get() = permissionsGrantedRelay.value ?: false

    /**
     * A null config flag counts as false, which hides the bluetooth button.
     */
    val showPrisaNo: Boolean
        get() = settingsRepository.getConfig().enablePrisaNo == true

    val scanCallback = object : BarcodeCallback {
        // Codes equal to the previously posted one are skipped, so decoding A, A, B, A posts A, B,
        // A.
        private var lastText: String? = null
        override fun barcodeResult(result: BarcodeResult?) {
            result ?: return
            if (result.text != null && result.text != lastText) {
                lastText = result.text
                notificationRepository.post(BCUiScanViewEventOnScan(result.text))
                // Asks the fragment to stop the preview so nothing more decodes until onResume.
                onPause.accept(Unit)
                notificationRepository.post(
                    BCUiTrackingEventOnQrCodeScanned(providerRepository.cardProvider?.currentContractId)
                )
            }
        }

        override fun possibleResultPoints(resultPoints: List<ResultPoint?>?) = Unit
    }

    init {
        // distinctUntilChanged resumes only when the flag changes to true, not on a repeated true
        // when a recreated view sets the service again.
        disposables.add(permissionsGrantedRelay.distinctUntilChanged().subscribeMain { granted ->
            if (granted) onResume.accept(Unit)
        })
        disposables.add(cancelPressed.subscribeMain {
            notificationRepository.post(BCUiScanViewEventOnClose)
        })
        disposables.add(bluetoothPressed.subscribeMain {
            notificationRepository.post(BCUiScanViewEventOnBluetoothButton)
        })

        // Any bottom sheet or dialog event restarts scanning through onResume.
        disposables.add(notificationRepository.bottomSheetViewEvent.subscribeIO { onResume.accept(Unit) })
        disposables.add(notificationRepository.dialogEvent.subscribeIO { onResume.accept(Unit) })
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}

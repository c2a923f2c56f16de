/*
 * Turns the Bluetooth manager's vending-machine callbacks into reactive streams and UI
 * notification events. Scanned machines collect in one BehaviorRelay and the connected machine in
 * another, and consumers see both mapped to VendingMachine. A scan started with an ssid connects
 * on its own when that machine is found. connect hands the card provider's barcode to the machine,
 * and only didConnect then publishes it as connected. Payment requests go out as events whose
 * callbacks either disconnect or finalize, while disconnects and product drops report an error or
 * success and then reset all state.
 */
package at.privatra.sdk.ui.business.prisano

import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.bluetooth.BCVendingMachine
import at.privatra.sdk.bluetooth.BCVendingMachineProduct
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.models.BCUiBluetoothNotAvailableError
import at.privatra.sdk.ui.business.models.BCUiBluetoothPermissionError
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiNoVendingMachineConnectedError
import at.privatra.sdk.ui.business.models.map
import at.privatra.sdk.ui.business.models.toPaymentData
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnError
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnRequestPayment
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnSuccess
import at.privatra.sdk.ui.utils.rx.Nullable
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

internal class PrisaNoRepositoryImpl(
    private val bluetoothManager: BCBluetoothManager,
    private val providerRepository: ProviderRepository,
    private val tokenManager: BCTokenManager,
    private val notificationRepository: NotificationRepository
) : PrisaNoRepository, BCBluetoothManager.BCBluetoothManagerCallback,
    BCVendingMachine.BCVendingMachineConnectionCallback,
    BCVendingMachine.BCVendingMachineProductCallback {

    /**
     * Holds every distinct machine found since the last reset, and replays the latest list to each
     * new subscriber of vendingMachines.
     */
    private val scannedMachines = BehaviorRelay.createDefault<List<BCVendingMachine>>(listOf())
    /**
     * Wrapped in Nullable because RxJava 2 relays reject null, so Nullable(null) means no machine
     * is connected.
     */
    private val connectedMachine =
        BehaviorRelay.createDefault<Nullable<BCVendingMachine>>(Nullable(null))
    /**
     * Not replayed, so only subscribers present when a scan finishes get its result.
     */
    override val onScanFinished = PublishRelay.create<Boolean>()
    /**
     * Set by startScanForVendingMachines and cleared by reset.
     */
    private var scanSsid: String? = null

    init {
        // Without this registration, scan results and permission errors would not reach this
        // repository.
        bluetoothManager.setCallback(this)
    }

    override fun didFindVendingMachine(machine: BCVendingMachine) {
        machine?.let {
            // Copies the current list so that the list already emitted is never mutated, and
            // machines already in it (by equals) are skipped.
            val devices = scannedMachines.value?.toMutableList() ?: mutableListOf()
            if (!devices.contains(it)) {
                // Callbacks are attached before the machine is published, so its connection and
                // product events come back here.
                machine.setCallbacks(this, this)
                devices.add(it)
                scannedMachines.accept(devices)
                if (machine.ssid == scanSsid) {
                    // Automatically connect to the machine that was scanned for
                    GlobalScope.launch {
                        // Runs in GlobalScope because this callback cannot suspend, and a failure
                        // such as a missing card provider is posted as an error event instead of
                        // being thrown.
                        try {
                            connect(it.toVendingMachine())
                        } catch (e: Exception) {
                            notificationRepository.post(BCUiPrisanoViewEventOnError(map(e)))
                        }
                    }
                }
            }
        }
    }

    override fun didFinishScanForVendingMachines(machines: List<BCVendingMachine>?, error: Exception?) {
        machines?.let { devices ->
            devices.forEach {
                it.setCallbacks(this, this)
            }
            // Replaces the accumulated list with the manager's final list, but keeps it when
            // machines is null.
            scannedMachines.accept(devices)
        }
        // A null or empty result emits false, even when there is no error.
        onScanFinished.accept(machines?.isNotEmpty() ?: false)
    }

    override fun onBluetoothPermissionMissing(permissions: Array<String>) {
        notificationRepository.post(BCUiPrisanoViewEventOnError(BCUiBluetoothPermissionError))
    }

    /**
     * Each access builds a new mapped observable over the relay.
     */
    override val connectedVendingMachine: Observable<Nullable<VendingMachine>>
        get() = connectedMachine.map { machine: Nullable<BCVendingMachine> ->
            Nullable(machine.value?.toVendingMachine())
        }

    override val vendingMachines: Observable<List<VendingMachine>>
        get() = scannedMachines.map { machines: List<BCVendingMachine> ->
            machines.map { it.toVendingMachine() }
        }


    override suspend fun startScanForVendingMachines(ssid: String?) {
        // Checked before reset, so an unsupported device leaves the current state untouched.
        if (!bluetoothManager.hardwareSupportsBluetooth()) throw BCUiBluetoothNotAvailableError
        reset()
        // Set after reset, because reset clears scanSsid.
        scanSsid = ssid
        bluetoothManager.startScanForVendingMachines()
    }

    override suspend fun stopScanForVendingMachines() {
        bluetoothManager.stopScanForVendingMachines()
    }

    override fun cancelPayment() {
        // Fire-and-forget on IO, so callers (including the UI's cancel callback) do not wait for
        // the disconnect.
        GlobalScope.launch(Dispatchers.IO) {
            disconnect()
        }
    }

    @Throws(BCUiError::class, TimeoutException::class)
    override suspend fun connect(machine: VendingMachine) {
        withContext(Dispatchers.IO) {
            // VendingMachine.id comes from the ssid, so only a machine in the current scan list
            // can be connected.
            val vendingMachine = scannedMachines.value?.firstOrNull { it.ssid == machine.id }
                ?: throw BCUiNoVendingMachineConnectedError
            // connectedMachine is only set later, in didConnect. The machine gets the current
            // barcode (an offline machine takes it as the payment's barcode).
            vendingMachine.connect(providerRepository.cardProvider?.currentBarcode ?: throw Exception("Card provider not set!"))
        }
    }

    override suspend fun disconnect() {
        // Does nothing when no machine is connected.
        connectedMachine.value?.value?.disconnect()
    }

    @Throws(BCUiError::class)
    override suspend fun didSelectProduct(product: BCVendingMachineProduct) {
        // Throws when no machine is connected.
        connectedMachine.value?.value?.didSelectProduct(product) ?: throw BCUiNoVendingMachineConnectedError
    }

    override fun didConnect(vendingMachine: BCVendingMachine, error: Exception?) {
        // On error, connectedMachine stays unchanged and only a successful connect publishes the
        // machine.
        error?.let { notificationRepository.post(BCUiPrisanoViewEventOnError(map(it))) }
            ?: connectedMachine.accept(Nullable(vendingMachine))
    }

    override fun didDisconnect(vendingMachine: BCVendingMachine, error: Exception?) {
        error?.let { notificationRepository.post(BCUiPrisanoViewEventOnError(map(error), vendingMachine?.toPaymentData())) }
        // Resets with or without an error, which also empties the scan list.
        reset()
    }

    override fun requestPayment(vendingMachine: BCVendingMachine, error: Exception?) {
        // The payment data carries cancel and approve callbacks for the UI, so its answer goes
        // back to cancelPayment or approvePayment.
        error?.let { notificationRepository.post(BCUiPrisanoViewEventOnError(map(error))) }
            ?: notificationRepository.post(BCUiPrisanoViewEventOnRequestPayment(
                vendingMachine.toPaymentData(
                    { cancelPayment() },
                    { approvePayment() }
                )
            ))
    }

    override fun didDropProduct(vendingMachine: BCVendingMachine, error: Exception?) {
        error?.let { notificationRepository.post(BCUiPrisanoViewEventOnError(map(error), vendingMachine?.toPaymentData())) }
            ?: notificationRepository.post(BCUiPrisanoViewEventOnSuccess)
        // Each finished or failed drop clears the connection and the scan list, so a new purchase
        // needs a new scan.
        reset()
    }

    /**
     * Finalizes the payment on the connected machine with the current barcode of the card provider
     */
    private fun approvePayment() {
        // Throws in the UI's approve callback if the machine disconnected in the meantime.
        val machine = connectedMachine.value?.value ?: throw BCUiNoVendingMachineConnectedError
        val barcode = providerRepository.cardProvider?.currentBarcode
            ?: throw Exception("Card provider not set!")
        // A machine without a token is finalized with an empty token string.
        machine.finalizePayment(machine.token.orEmpty(), barcode)
    }

    /**
     * Clears the connection, the scan list and the auto-connect ssid together.
     */
    private fun reset() {
        connectedMachine.accept(Nullable(null))
        scannedMachines.accept(listOf())
        scanSsid = null
    }
}

/*
 * Defines what the SDK's screens need from a vending-machine link. Two observables stream the
 * discovered machines and the connected one. A relay fires when a scan ends. Suspending actions
 * scan, connect, disconnect and choose a product.
 */
package at.privatra.sdk.ui.business.prisano

import at.privatra.sdk.bluetooth.BCVendingMachineProduct
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.utils.rx.Nullable
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import java.util.concurrent.TimeoutException

internal interface PrisaNoRepository {
    val vendingMachines: Observable<List<VendingMachine>>

    /**
     * The connected machine comes in a Nullable wrapper, since RxJava 2 observables cannot emit
     * null; an empty wrapper means no machine is connected.
     */
    val connectedVendingMachine: Observable<Nullable<VendingMachine>>

    val onScanFinished: PublishRelay<Boolean>

    /**
     * Declared for Java callers: connecting fails with a BCUiError or a TimeoutException.
     */
    @Throws(BCUiError::class, TimeoutException::class)
    suspend fun connect(machine: VendingMachine)

    suspend fun disconnect()

    @Throws(BCUiError::class)
    suspend fun didSelectProduct(product: BCVendingMachineProduct)

    /**
     * Unlike the other actions, this returns at once.
     */
    fun cancelPayment()

    suspend fun startScanForVendingMachines(ssid: String?)

    suspend fun stopScanForVendingMachines()
}

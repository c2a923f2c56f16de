/*
 * Picks the vending machine whose ssid matches the requested id and connects to it with the card
 * provider's current barcode. It then waits on connectedMachine until that same machine is
 * reported, and stops there.
 */
package app.prisano

import at.privatra.sdk.ui.business.prisano.PrisaNoRepositoryImpl
import at.privatra.sdk.ui.business.prisano.VendingMachine
import at.privatra.sdk.ui.business.models.BCUiVendingMachineNotFoundError
import java.util.concurrent.TimeUnit

class ConnectToVendingMachine(
    private val repository: PrisaNoRepositoryImpl,
    private val vendingMachine: VendingMachine,
) {
    suspend operator fun invoke() {
        // Throws BCUiVendingMachineNotFoundError both when the list is still null and when no
        // entry matches.
        val machine = repository.vendingMachines.value?.find { it.ssid == vendingMachine.id }
            ?: throw BCUiVendingMachineNotFoundError

        // A missing card provider or barcode throws while the argument is built, so connect is
        // never called.
        machine
            .connect(
                repository.providerRepository.cardProvider?.currentBarcode
                    ?: throw Exception("Card provider not set!")
            )

        // Blocks until the machine is reported as connected; fails after 30 seconds
        repository.connectedMachine
            .takeUntil { it.value == machine }
            .timeout(30, TimeUnit.SECONDS)
            .ignoreElements()
            .blockingAwait()
    }
}

/*
 * Connects the repository to the given Bluetooth machine after converting it with
 * toVendingMachine, and turns any exception into an error event posted to the notification
 * repository instead of throwing.
 */
package app.prisano

import at.privatra.sdk.bluetooth.BCVendingMachine
import at.privatra.sdk.ui.business.prisano.PrisaNoRepositoryImpl
import at.privatra.sdk.ui.business.prisano.toVendingMachine
import at.privatra.sdk.ui.business.models.map
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnError

class ConnectAndReportError(
    private val repository: PrisaNoRepositoryImpl,
    private val machine: BCVendingMachine,
) {
    suspend operator fun invoke() {
        try {
            repository.connect(machine.toVendingMachine())
        } catch (e: Exception) {
            // An Exception never reaches the caller here; it arrives only as a
            // BCUiPrisanoViewEventOnError carrying e.map().
            repository.notificationRepository.post(BCUiPrisanoViewEventOnError(e.map()))
        }
    }
}

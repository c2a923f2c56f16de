/*
 * Holds the machine shown in the product grid and turns a tapped product into a
 * ChooseProductViewEventOnSelected posted to the notification repository, whose
 * chooseProductViewEvent stream BCUiPrisanoViewModel watches. initialize must run first, because
 * machine is lateinit.
 */
package at.privatra.sdk.ui.features.prisano.product

import androidx.lifecycle.ViewModel

import at.privatra.sdk.bluetooth.BCVendingMachineProduct
import at.privatra.sdk.ui.business.prisano.VendingMachine
import at.privatra.sdk.ui.business.models.Currency
import at.privatra.sdk.ui.business.notification.NotificationRepository

internal class ChooseProductViewModel(
    private val notificationRepository: NotificationRepository,
) : ViewModel() {

    lateinit var machine: VendingMachine

    /**
     * Falls back to "EUR" when the machine has no currency; both getters read machine again on
     * every call.
     */
    val currency get() = Currency(machine.currency ?: "EUR", null)
    val products get() = machine.products

    fun initialize(machine: VendingMachine) {
        this.machine = machine
    }

    fun onSelected(product: BCVendingMachineProduct) {
        notificationRepository.post(
            event = ChooseProductViewEventOnSelected(
                product = product
            )
        )
    }
}

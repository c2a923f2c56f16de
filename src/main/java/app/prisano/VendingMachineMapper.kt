/*
 * Converts BCVendingMachine values to VendingMachine with toVendingMachine, either inside a
 * Nullable or across a List. It offers two shared instances for use wherever a one-argument
 * function is expected.
 */
package app.prisano

import at.privatra.sdk.bluetooth.BCVendingMachine
import at.privatra.sdk.ui.business.prisano.toVendingMachine
import at.privatra.sdk.ui.utils.rx.Nullable

private class VendingMachineMapper(private val kind: Int) : Function1<Any?, Any> {

    companion object {
        val NULLABLE_MACHINE = VendingMachineMapper(0)
        val MACHINE_LIST = VendingMachineMapper(1)
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(it: Any?): Any {
        return when (kind) {
            // An empty Nullable stays empty. Input of the wrong type fails the cast with
            // ClassCastException.
            0 -> Nullable((it as Nullable<BCVendingMachine>).value?.toVendingMachine())
            else -> (it as List<BCVendingMachine>).map { machine -> machine.toVendingMachine() }
        }
    }
}

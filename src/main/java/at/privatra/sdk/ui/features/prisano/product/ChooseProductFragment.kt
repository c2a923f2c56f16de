package at.privatra.sdk.ui.features.prisano.product

import at.privatra.sdk.ui.business.prisano.VendingMachine
import at.privatra.sdk.ui.features.base.BCUiBaseFragment

/**
 * Public entry point; the concrete fragment stays internal and is created only through
 * createInstance.
 */
abstract class ChooseProductFragment : BCUiBaseFragment() {
    companion object {
        /**
         * Create instance of the fragment based on the vending machine to show.
         *
         * @param machine Vending machine to choose products
         * @return an instance of the choose product fragment
         */
        fun createInstance(machine: VendingMachine): ChooseProductFragment =
            ChooseProductFragmentImpl.createInstance(machine)
    }
}

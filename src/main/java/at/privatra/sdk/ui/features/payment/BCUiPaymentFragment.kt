/*
 * Public abstract payment fragment built on the navigation handler, whose factory returns the
 * internal implementation behind this type.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUiNavigationHandler

abstract class BCUiPaymentFragment : BCUiNavigationHandler() {

    companion object {
        /**
         * Creates a new instance of [BCUiPaymentFragment]
         */
        fun createInstance(): BCUiPaymentFragment =
            BCUiPaymentFragmentImpl.createInstance()
    }
}

/*
 * Supplies a value for a payment fragment chosen by kind: kind 0 inflates a new payment binding,
 * and every other kind returns FragmentHelpers.resolve on the fragment.
 */
package app.payment

import at.privatra.sdk.ui.databinding.BcuiFragmentPaymentBinding
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragmentImpl
import app.messages.FragmentHelpers
import kotlin.jvm.internal.Lambda

class PaymentBindingProvider(val fragment: BCUiPaymentFragmentImpl, val kind: Int) : Lambda<Any>(0), () -> Any {

    override fun invoke(): Any = when (kind) {
        // With no parent and attach false, the inflated root view is not added to any container
        // here.
        0 -> BcuiFragmentPaymentBinding.inflate(fragment.layoutInflater, null, false)
        1 -> FragmentHelpers.resolve(fragment)
        2 -> FragmentHelpers.resolve(fragment)
        3 -> FragmentHelpers.resolve(fragment)
        else -> FragmentHelpers.resolve(fragment)
    }
}

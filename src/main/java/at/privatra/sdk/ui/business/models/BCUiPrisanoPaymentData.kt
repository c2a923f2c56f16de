package at.privatra.sdk.ui.business.models

import at.privatra.sdk.bluetooth.BCVendingMachine
import java.io.Serializable

/**
 * A vending machine's payment request: [amount] in cents, its currency and merchant; the actions
 * cancel or approve it.
 */
class BCUiPrisanoPaymentData(
    val amount: Int,
    val currency: String?,
    val merchant: String?,
    val cancelAction: (() -> Unit)? = null,
    val approveAction: (() -> Unit)? = null
) : Serializable

fun BCVendingMachine.toPaymentData(cancelAction: (() -> Unit)? = null, approveAction: (() -> Unit)? = null) =
    BCUiPrisanoPaymentData(amount, currency, merchant, cancelAction, approveAction)

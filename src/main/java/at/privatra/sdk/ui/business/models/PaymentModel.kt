package at.privatra.sdk.ui.business.models

/**
 * What the payment overlay shows of a payment: [amount] in cents (Int.MIN_VALUE for none), its
 * [currency], the [merchant] and a [footer]; [confirmedAction] runs when the user confirms,
 * [cancelledAction] when the user cancels.
 */
class PaymentModel(
    val amount: Int,
    val currency: Currency,
    val merchant: String,
    val footer: String? = null,
    val longcode: (() -> Unit)? = null,
    val cancelledAction: (() -> Unit)? = null,
    val confirmedAction: (() -> Unit)? = null
)

/**
 * A currency as the server names it; [currencySymbol] replaces the locale's symbol when set.
 */
data class Currency(val currencyCode: String, val currencySymbol: String?)

/**
 * A message shown in the payment overlay instead of a payment.
 */
data class PaymentMessageModel(
    val headerMessage: String,
    val footerMessage: String,
    val isMerchantTokenRevoked: Boolean
)

package at.privatra.sdk.ui.business.models

/**
 * Sent by SDK when the payment has been successfully completed.
 *
 * @param paymentModel The generated PaymentModel with all information needed for the SDK user
 * @param isMerchantTokenState Whether this is a MerchantToken state, false by default
 */
class PaymentStateSuccess(
    paymentModel: PaymentModel,
    val isMerchantTokenState: Boolean = false
) : PaymentState(paymentModel)

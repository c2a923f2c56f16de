package at.privatra.sdk.ui.business.models

/**
 * Payment has been cancelled due to MerchantToken having been deleted before paying
 *
 * @param paymentModel The generated PaymentModel with all information needed for the SDK user
 */
class PaymentStateMerchantTokenRevoked(paymentModel: PaymentModel) : PaymentState(paymentModel)

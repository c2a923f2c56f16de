package at.privatra.sdk.ui.business.models

/**
 *  Sent by SDK if the MerchantToken has been deleted
 *
 *  @param paymentModel The generated PaymentModel with all information needed for the SDK user
 */
class PaymentStateTokenBurned(paymentModel: PaymentModel) : PaymentState(paymentModel)

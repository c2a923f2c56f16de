package at.privatra.sdk.ui.business.models

/**
 * The MerchantToken can be used at the merchant to pay or to delete the MerchantToken again.
 * If the token is to be deleted, the user has to confirm the same in a dialog.
 *
 * @param paymentModel The generated PaymentModel with all information needed for the SDK user
 * @param identifier Returned by the SDK to identify the MerchantToken confirmation
 * @param confirmMessage The message of the MerchantToken confirmation dialog, used by the SDK user
 */
class PaymentStateMerchantTokenConfirm(
    paymentModel: PaymentModel,
    val identifier: Long,
    val confirmMessage: String
) : PaymentState(paymentModel)

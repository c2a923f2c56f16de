package at.privatra.sdk.ui.business.models

/**
 * State of a payment on a card; [paymentOverlayModel] is what the payment overlay shows (a
 * [PaymentModel], or a [PaymentMessageModel] for a plain message).
 */
sealed class PaymentState(val paymentOverlayModel: Any)

/**
 * A payment waits for the user's confirmation; [identifier] is the token SDK's transaction id.
 */
class PaymentStateConfirm(paymentModel: PaymentModel, val identifier: Long) : PaymentState(paymentModel)

/**
 * The payment failed; [showFullScreen] shows the error over the whole screen.
 */
class PaymentStateError(paymentModel: PaymentModel, val showFullScreen: Boolean = false) : PaymentState(paymentModel)

/**
 * The user cancelled the payment.
 */
class PaymentStateCancelled(paymentModel: PaymentModel) : PaymentState(paymentModel)

/**
 * The user declined the merchant token request.
 */
class PaymentStateMerchantTokenCancelled(paymentModel: PaymentModel) : PaymentState(paymentModel)

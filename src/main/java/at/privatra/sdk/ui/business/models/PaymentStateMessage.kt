package at.privatra.sdk.ui.business.models

/**
 * PaymentStateMessage
 * It is sent to show a message to the user and prompt the SDK user (or some intervention)
 *
 * @param paymentMessageModel The generated message model with all information needed
 */
class PaymentStateMessage(paymentMessageModel: PaymentMessageModel) : PaymentState(paymentMessageModel)

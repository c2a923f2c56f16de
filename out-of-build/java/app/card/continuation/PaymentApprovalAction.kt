/*
 * Approves the payment with the given id through the repository, then sends the payment-confirmed
 * notification. Selector 1 approves it as a merchant-token payment; any other selector uses plain
 * approval.
 */
package app.card.continuation

import at.privatra.sdk.ui.business.card.CardRepositoryImpl

class PaymentApprovalAction(private val repository: CardRepositoryImpl, private val id: String, private val selector: Int) : () -> Any {
    override fun invoke(): Any {
        when (selector) {
            0 -> repository.approvePayment(id).also { repository.sendNotificationOnPaymentConfirmed() }
            1 -> repository.approveMerchantTokenPayment(id).also { repository.sendNotificationOnPaymentConfirmed() }
            else -> repository.approvePayment(id).also { repository.sendNotificationOnPaymentConfirmed() }
        }
        return Unit
    }
}

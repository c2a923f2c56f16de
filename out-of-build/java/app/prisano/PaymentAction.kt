/*
 * Approves or cancels the repository's payment when invoked, chosen by kind.
 */
package app.prisano

import at.privatra.sdk.ui.business.prisano.PrisaNoRepositoryImpl

private class PaymentAction(
    val repository: PrisaNoRepositoryImpl,
    private val kind: Int,
) : Function0<Unit> {

    companion object {
        const val TYPE_APPROVE = 0
    }

    /**
     * Only TYPE_APPROVE approves; every other kind cancels.
     */
    override fun invoke() = when (kind) {
        TYPE_APPROVE -> repository.approvePayment()
        else -> repository.cancelPayment()
    }
}

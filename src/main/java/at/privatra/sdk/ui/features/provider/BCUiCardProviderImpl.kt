/*
 * Exposes card and payment state by reading CardRepository on every property access, with nothing
 * cached here. canPay and currentPayableAccount carry @Throws so Java callers must handle
 * BCTokenException raised while reading.
 */
package at.privatra.sdk.ui.features.provider

import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiPayableAccount

internal class BCUiCardProviderImpl(private val cardRepository: CardRepository) : BCUiCardProvider {
    override val canPay: Boolean
        @Throws(BCTokenException::class)
        get() = cardRepository.canPay()
    override val currentBarcode: String?
        get() = cardRepository.getCurrentBarcode()
    override val currentContractId: String?
        get() = cardRepository.getCurrentContractId()
    override val payableAccounts: List<BCUiPayableAccount>
        get() = cardRepository.getPayableAccounts()
    override val currentPayableAccount: BCUiPayableAccount?
        @Throws(BCTokenException::class)
        get() = cardRepository.getCurrentPayableAccount()
}

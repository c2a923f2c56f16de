/*
 * Filters the repository's card sync status and collects it with a mode-0 PaymentCollector, so
 * each status that passes merges the payment into the card and republishes the models.
 */
package app.card.continuation

import app.flow.TransformedFlow
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.card.`CardRepositoryImpl$updatePayment$1$invokeSuspend$$inlined$filter$1`
import at.privatra.sdk.ui.business.models.PaymentState
import kotlinx.coroutines.CoroutineScope

/**
 * Collects the filtered cards sync status and merges [payment] into the card [cardId].
 */
class UpdatePaymentCoroutine(
    val repository: CardRepositoryImpl,
    val cardId: String,
    val payment: PaymentState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val cardsSync = CardRepositoryImpl.`access$getCardsSyncStatus$p`(this.repository)
        val filtered = `CardRepositoryImpl$updatePayment$1$invokeSuspend$$inlined$filter$1`(cardsSync)
        // Mode 0 reads repository, cardId and payment as first, second and third slots; reordering
        // breaks its casts.
        TransformedFlow(filtered, 10).collect(PaymentCollector(this.repository, this.cardId, this.payment, 0))
    }
}

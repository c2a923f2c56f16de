/*
 * Hands a branch-0 CallbackLambda to awaitCallback to approve a payment. Any Exception,
 * cancellation included, is swallowed, and an m-commerce error event is posted only when data is
 * non-null.
 */
package app.card.continuation

import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.models.BCUiMCommerceError
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceError
import at.privatra.sdk.ui.utils.coroutines.awaitCallback

class MCommerceErrorCoroutine(
        val data: MCommerceData?,
        val repository: CardRepositoryImpl,
        val paymentId: Long?,
        val tokenKey: String?
) {

  suspend fun run() {
    try {
      awaitCallback<Unit>(CallbackLambda(repository, paymentId, tokenKey, 0))
    } catch (exception: Exception) {
      if (data != null) {
        repository.eventBus.post(BCUICardViewEventOnMCommerceError(BCUiMCommerceError))
      }
    }
  }
}

/*
 * Awaits a DispatchingLambda built from the repository and confirm state, then cancels the
 * repository's pending job. If the await throws, it returns without touching the job, and a
 * failing cancel is ignored.
 */
package app.card.continuation

import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenConfirm
import at.privatra.sdk.ui.utils.coroutines.awaitCallback

import app.crashhandler.DispatchingLambda

class MerchantTokenCancelCoroutine(
        val repository: CardRepositoryImpl,
        val confirmState: PaymentStateMerchantTokenConfirm
) {

  suspend fun run() {
    try {
      awaitCallback<Unit>(DispatchingLambda(2, repository, confirmState))
    } catch (exception: Exception) {
      return
    }
    try {
      repository.pendingJob.cancel()
    } catch (e: Exception) {
      // Ignore
    }
  }
}

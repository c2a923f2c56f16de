package app.card.continuation

import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.utils.coroutines.awaitCallback
import kotlin.coroutines.cancellation.CancellationException

class PaymentConfirmCancelCoroutine(
        val repository: CardRepositoryImpl,
        val confirmState: PaymentStateConfirm,
        val token: String
) {

  suspend fun run() {
    try {
      // Cancels the payment through branch 1 of CallbackLambda. Failures other than cancellation
      // are ignored, so the caller carries on either way.
      awaitCallback<Unit>(CallbackLambda(repository, confirmState, token, 1))
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Ignore
    }
  }
}

package app.card.continuation

import app.crashhandler.DispatchingLambda
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.utils.coroutines.awaitCallback
import kotlin.coroutines.cancellation.CancellationException

/** Awaits the callback for [cardId], then cancels the merchant token timer; exceptions other than cancellation are swallowed. */
internal suspend fun CardRepositoryImpl.awaitCardCancel(cardId: Long?) {
    // The timer is cancelled only after the callback completes. Any other exception skips the
    // cancel silently; cancellation is rethrown.
    try {
        awaitCallback(DispatchingLambda(1, this, cardId))
        merchantTokenTimer.cancel()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
    }
}

package app.card.continuation

import app.crashhandler.DispatchingLambda
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.utils.coroutines.awaitCallback

/** Awaits the callback for [cardId], then cancels the merchant token timer; exceptions are swallowed. */
internal suspend fun CardRepositoryImpl.awaitCardCancel(cardId: Long?) {
    // The timer is cancelled only after the callback completes. Any exception skips the cancel
    // silently.
    try {
        awaitCallback(DispatchingLambda(1, this, cardId))
        merchantTokenTimer.cancel()
    } catch (e: Exception) {
    }
}

/*
 * Forwards a load state downstream only if it is ONLINE_CARDS or ONLINE_CARDS_FAILED; every other
 * state is dropped without emitting anything.
 */
package at.privatra.sdk.ui.business.card

import app.card.continuation.CardLoadState
import kotlinx.coroutines.flow.FlowCollector

internal class ShouldAutoStartOnboardingFilterCollector(private val downstream: FlowCollector<CardLoadState>): FlowCollector<CardLoadState> {
    override suspend fun emit(value: CardLoadState) {
        if (value == CardLoadState.ONLINE_CARDS || value == CardLoadState.ONLINE_CARDS_FAILED) {
            downstream.emit(value)
        }
    }
}

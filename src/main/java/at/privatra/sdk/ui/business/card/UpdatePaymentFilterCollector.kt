/*
 * Forwards every card-load state except NOT_STARTED unchanged to the downstream collector;
 * NOT_STARTED values are dropped.
 */
package at.privatra.sdk.ui.business.card

import app.card.continuation.CardLoadState
import kotlinx.coroutines.flow.FlowCollector

internal class UpdatePaymentFilterCollector(private val downstream: FlowCollector<CardLoadState>) : FlowCollector<CardLoadState> {
    override suspend fun emit(value: CardLoadState) {
        if (value != CardLoadState.NOT_STARTED) downstream.emit(value)
    }
}

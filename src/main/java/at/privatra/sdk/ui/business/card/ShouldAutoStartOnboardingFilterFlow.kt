/*
 * Filters an upstream of card-load states by wrapping each caller's collector in a new
 * ShouldAutoStartOnboardingFilterCollector. Filtering therefore starts fresh for every collection.
 */
package at.privatra.sdk.ui.business.card

import app.card.continuation.CardLoadState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ShouldAutoStartOnboardingFilterFlow(private val upstream: Flow<CardLoadState>): Flow<CardLoadState> {
    override suspend fun collect(collector: FlowCollector<CardLoadState>) {
        upstream.collect(ShouldAutoStartOnboardingFilterCollector(collector))
    }
}

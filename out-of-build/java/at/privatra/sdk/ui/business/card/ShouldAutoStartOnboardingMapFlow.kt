/*
 * Turns an upstream of card-load states into a Boolean flow. Each collection subscribes upstream
 * through a new ShouldAutoStartOnboardingMapCollector that emits into the caller's collector.
 */
package at.privatra.sdk.ui.business.card

import app.card.continuation.CardLoadState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ShouldAutoStartOnboardingMapFlow(private val upstream: Flow<CardLoadState>, private val repository: CardRepositoryImpl): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ShouldAutoStartOnboardingMapCollector(collector, repository))
    }
}

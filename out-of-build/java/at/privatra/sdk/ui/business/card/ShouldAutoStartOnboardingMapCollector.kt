/*
 * Ignores each incoming load state and instead emits whether onboarding should auto-start. It is
 * true only when no default card exists and the repository holds exactly one card model whose
 * card, or its state, is missing or NOT_STARTED.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCCardState
import app.card.continuation.CardLoadState
import kotlinx.coroutines.flow.FlowCollector

internal class ShouldAutoStartOnboardingMapCollector(private val downstream: FlowCollector<Boolean>, private val repository: CardRepositoryImpl): FlowCollector<CardLoadState> {
    override suspend fun emit(value: CardLoadState) {
        downstream.emit(!repository.isDefaultCardAvailable() && repository.cardModelsSubject.value?.size == 1 && listOf(null, BCCardState.NOT_STARTED).contains(repository.cardModelsSubject.value?.values?.firstOrNull()?.card?.state))
    }
}

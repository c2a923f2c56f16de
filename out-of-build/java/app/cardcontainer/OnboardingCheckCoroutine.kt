/*
 * Suspends to ask the card repository whether onboarding should start automatically and posts an
 * onboarding event only when it should; the given scope is not used.
 */
package app.cardcontainer

import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnboarding
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerViewModel
import kotlinx.coroutines.CoroutineScope

class OnboardingCheckCoroutine(
    private val viewModel: CardContainerViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val shouldAutoStart = viewModel.cardRepository.shouldAutoStartOnboarding()
        if (shouldAutoStart)
            viewModel.notificationRepository.post(
                BCUiCardViewEventOnOnboarding()
            )
    }
}

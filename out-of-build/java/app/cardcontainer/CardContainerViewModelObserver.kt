/*
 * Reacts to upstream values inside the card container view model, with kind choosing the branch:
 * card index, wallet state, scrolling, and arrow enablement. Any other kind ignores its value and
 * opens the auto-onboarding web view. Each branch pushes derived results into the view model's
 * relays or posts an event.
 */
package app.cardcontainer

import at.privatra.sdk.ui.business.models.WalletState
import at.privatra.sdk.ui.business.models.WalletStateLocked
import at.privatra.sdk.ui.business.models.WalletStateUnlocked
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnCardContainerIsScrolling
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerViewModel

class CardContainerViewModelObserver(
    private val viewModel: CardContainerViewModel,
    private val kind: Int
) : (Any?) -> Any {
    override fun invoke(value: Any?): Any {
        when (kind) {
            0 -> {
                val index = value as Int?
                val vm = viewModel
                // a set flag skips this update once and is cleared
                if (!vm.suppressIndexUpdate.getAndSet(false))
                    vm.currentCardIndex.accept(index)
                return Unit
            }
            1 -> {
                val state = value as WalletState?
                val vm = viewModel
                // Actions stay disabled for every state except unlocked, including a null state.
                vm.disableActions.accept(state !is WalletStateUnlocked)
                // Cancel shows only for a locked state that is cancellable; every other state, and
                // null, hides it.
                vm.showCancel.accept(
                    when (state) {
                        is WalletStateLocked ->
                            state.cancellable
                        else ->
                            false
                    }
                )
                return Unit
            }
            2 -> {
                val isScrolling = value as Boolean
                viewModel.notificationRepository.post(
                    BCUICardViewEventOnCardContainerIsScrolling(isScrolling)
                )
                return Unit
            }
            3 -> {
                val index = value as Int
                val vm = viewModel
                // Example with 3 items: index 0 gives back off and forward on, index 2 gives back
                // on and forward off, and -1 turns both off; with 1 item, index 0 turns both off.
                vm.backButtonEnabled.accept(index != -1 && index > 0)
                vm.forwardButtonEnabled.accept(index != -1 && index < vm.itemCount() - 1)
                return Unit
            }
            else -> {
                val vm = viewModel
                vm.showAutoOnboardingWebView()
                return Unit
            }
        }
    }
}

package at.privatra.sdk.ui.features.card.cardcontainer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.WalletStateLocked
import at.privatra.sdk.ui.business.models.WalletStateUnlocked
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnCardContainerIsScrolling
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCardChanged
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnboarding
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/**
 * The wallet's cards as pages: the card ids, the shown page (following the repository's current
 * card), the back/forward/cancel buttons and whether the user may page at all.
 */
internal class CardContainerViewModel(
    val cardRepository: CardRepository,
    val notificationRepository: NotificationRepository
) : ViewModel() {

    private val disposables = CompositeDisposable()

    val cards: BehaviorRelay<List<String>> = BehaviorRelay.createDefault(emptyList())
    val currentCardIndex: BehaviorRelay<Int> = BehaviorRelay.createDefault(0)

    /**
     * Set while the pager itself moved to a page, so the repository's echo of that index does not
     * scroll it again.
     */
    val suppressIndexUpdate = AtomicBoolean(false)

    val disableActions: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    val showCancel: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    val backButtonEnabled: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    val forwardButtonEnabled: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    /**
     * The tabs and the back/forward buttons show only with more than one card.
     */
    val showNavigation: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    val isScrolling: PublishRelay<Boolean> = PublishRelay.create()

    init {
        disposables.add(cardRepository.getCardIds().subscribe { ids ->
            val cardIds = ids.filterNotNull()
            cards.accept(cardIds)
            showNavigation.accept(cardIds.size > 1)
            updateButtons(currentCardIndex.value ?: 0)
        })
        disposables.add(cardRepository.getCurrentCardIndexRx().subscribe { index ->
            // a set flag skips this update once and is cleared
            if (!suppressIndexUpdate.getAndSet(false)) currentCardIndex.accept(index)
        })
        disposables.add(cardRepository.getWalletState().subscribe { state ->
            // A payment in progress locks the wallet: no paging; cancel shows when it can be cancelled.
            disableActions.accept(state !is WalletStateUnlocked)
            showCancel.accept((state as? WalletStateLocked)?.cancellable ?: false)
        })
        disposables.add(isScrolling.distinctUntilChanged().subscribe {
            notificationRepository.post(BCUICardViewEventOnCardContainerIsScrolling(it))
        })
        disposables.add(currentCardIndex.subscribe { updateButtons(it) })
        showAutoOnboardingWebView()
    }

    /**
     * -1 disables both buttons. With 3 cards, index 0 enables only forward, index 2 only back.
     */
    private fun updateButtons(index: Int) {
        backButtonEnabled.accept(index != -1 && index > 0)
        forwardButtonEnabled.accept(index != -1 && index < itemCount() - 1)
    }

    fun itemCount(): Int = cards.value?.size ?: 0

    /**
     * The page the user moved to becomes the repository's current card index.
     */
    fun onPageSelected(index: Int) {
        if (index == currentCardIndex.value) return
        suppressIndexUpdate.set(true)
        currentCardIndex.accept(index)
        cardRepository.getCurrentCardIndexRx().accept(index)
        postCardChanged(index)
    }

    fun onBackButtonClicked() = moveTo((currentCardIndex.value ?: 0) - 1)

    fun onForwardButtonClicked() = moveTo((currentCardIndex.value ?: 0) + 1)

    private fun moveTo(index: Int) {
        if (index < 0 || index >= itemCount()) return
        currentCardIndex.accept(index)
        suppressIndexUpdate.set(true)
        cardRepository.getCurrentCardIndexRx().accept(index)
        postCardChanged(index)
    }

    /**
     * The card the user paged to becomes the current card.
     */
    private fun postCardChanged(index: Int) {
        cards.value?.getOrNull(index)?.let { notificationRepository.post(BCUiCardViewEventOnCardChanged(it)) }
    }

    /**
     * Cancels the payment shown on the current card.
     */
    fun onCancelClicked() {
        cardRepository.getCurrentCardId()?.let { cardRepository.cancelPayment(it) }
    }

    /**
     * Asks to open the onboarding when the repository says it starts by itself (a wallet whose
     * online sync found no card).
     */
    fun showAutoOnboardingWebView() {
        viewModelScope.launch {
            if (cardRepository.shouldAutoStartOnboarding()) notificationRepository.post(BCUiCardViewEventOnOnboarding())
        }
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}

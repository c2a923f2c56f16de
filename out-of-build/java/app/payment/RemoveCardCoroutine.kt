package app.payment

import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel

/**
 * Exceptions thrown by reloadCards are not caught and reach the caller.
 */
internal suspend fun BCUiPaymentViewModel.removeCardCoroutine(cardId: String) {
    try {
        cardRepository.removeCard(cardId)
    } catch (e: Exception) {
        // A failed removal is ignored; the reload below shows the current state
    }
    // Reload the cards afterwards so the current status of the card is shown to the user
    cardRepository.reloadCards()
}

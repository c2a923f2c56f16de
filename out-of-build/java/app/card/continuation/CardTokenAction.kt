/*
 * Acts as a one-argument callback for a given card: selector 0 asks the token manager to remove
 * the card, any other selector requests a barcode for it. In both cases the invoke argument is
 * passed on as the token manager's callback. A non-null barcode result is stored for the card with
 * its remaining fields null or 0.
 */
package app.card.continuation

import at.privatra.sdk.token.BCBarcode
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.models.CardModel

class CardTokenAction(private val repository: CardRepositoryImpl, private val model: CardModel, private val selector: Int) : (Any?) -> Any {
    override fun invoke(callback: Any?): Any {
        when (selector) {
            0 -> repository.tokenManager.removeCard(model.card?.reference, callback.uncheckedCast())
            else -> repository.tokenManager.requestBarcodeForCard(model.card.reference, callback.uncheckedCast())?.also { repository.updateBarcode(model.card.id, BCBarcode(it, null, null, 0)) }
        }
        return Unit
    }
}

/*
 * Holds three shared functions over card collections, chosen by kind; the private constructor
 * means only the companion instances exist. They give a card id per map value, payable accounts
 * from cards that can pay, and a non-empty test on an account list.
 */
package app.card.continuation

import at.privatra.sdk.token.BCCard
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.CardModel
import at.privatra.sdk.ui.business.models.toPayableAccount

class CardListMapper private constructor(val kind: Int) : Function1<Any?, Any?> {

  override fun invoke(p1: Any?): Any? {
    when (kind) {
      0 -> { //cardIdMapper
        val cardsMap = p1 as Map<String, CardModel>
        // Models without a card give "DEFAULT_CARD".
        return cardsMap.values.map { model -> model.card?.id ?: "DEFAULT_CARD" }
      }

      1 -> { //payableFilter
        val cardMap = p1 as Map<String, CardModel>
        return cardMap.values.filter { model -> model.canPay() }.mapNotNull({ model -> model.card })
                .map(BCCard::toPayableAccount)
      }

      else -> { //nonEmptyCheck
        val list = p1 as List<BCUiPayableAccount>
        return list.isNotEmpty()
      }
    }
  }

  companion object {
    val cardIdMapper = CardListMapper(0)
    val payableFilter = CardListMapper(1)
    val nonEmptyCheck = CardListMapper(2)
  }
}

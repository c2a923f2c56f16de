/*
 * Packs six small callbacks into one class, with the case number fixed at construction choosing
 * what invoke does with its argument. Cases 0 to 3 cast it to Boolean and return its negation,
 * Unit, or the value itself. The other cases cast it to a card view event and either test for a
 * scan click or return Unit. The companion holds one shared instance per case.
 */
package app.ui.actions

import at.privatra.sdk.ui.features.card.BCUiCardViewEvent
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnScanClicked

internal class CardEventFilter : Function1<Any?, Any?> {
  private val caseIndex: Int

  constructor(caseIndex: Int) {
    this.caseIndex = caseIndex
  }

  companion object {
    @kotlin.jvm.JvmField
    val negateBoolean: CardEventFilter = CardEventFilter(0)
    @kotlin.jvm.JvmField
    val ignoreBooleanA: CardEventFilter = CardEventFilter(1)
    @kotlin.jvm.JvmField
    val identityBoolean: CardEventFilter = CardEventFilter(2)
    @kotlin.jvm.JvmField
    val ignoreBooleanB: CardEventFilter = CardEventFilter(3)
    @kotlin.jvm.JvmField
    val scanClickedEvent: CardEventFilter = CardEventFilter(4)
    @kotlin.jvm.JvmField
    val ignoreCardEvent: CardEventFilter = CardEventFilter(5)
  }

  override fun invoke(o: Any?): Any? {
    // Any index other than 0 to 4, including negative ones, falls into the card event branch.
    when (caseIndex) {
      0 -> {
        val b = o as Boolean
        return !b
      }
      1 -> {
        o as Boolean
        return Unit
      }
      2 -> {
        val b = o as Boolean
        return b
      }
      3 -> {
        o as Boolean
        return Unit
      }
      4 -> {
        val event = o as BCUiCardViewEvent
        return event is BCUiCardViewEventOnScanClicked
      }
      else -> {
        o as BCUiCardViewEvent
        return Unit
      }
    }
  }
}

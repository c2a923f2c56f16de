package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * What the cards view shows of the current card: the card, or the card without its number.
 */
sealed class CardsViewEvent : BCUiCardViewEvent(BCUiEventType.INTERNAL) {
    object VISIBLE : CardsViewEvent()
    object PAN_NOT_VISIBLE : CardsViewEvent()
}

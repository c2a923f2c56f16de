package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The card header's answer to the host while the card is visible: the user wants the card's back.
 */
sealed class CardsViewEventResponse : BCUiCardViewEvent(BCUiEventType.EXTERNAL) {
    object USER_PREFERENCE_CARD_BACK : CardsViewEventResponse()
}

package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Posted when card [cardId] becomes the current card.
 */
internal class BCUiCardViewEventOnCardChanged(val cardId: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Posted when the user asks to delete card [cardId]; the dialog asks with [title], [message] and [buttonTitle].
 */
internal class BCUiCardViewEventOnDeleteCard(val cardId: String, val title: String, val message: String, val buttonTitle: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

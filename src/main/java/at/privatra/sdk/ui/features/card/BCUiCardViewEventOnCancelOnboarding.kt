package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Posted when the user cancels the onboarding of card [cardId].
 */
internal class BCUiCardViewEventOnCancelOnboarding(val cardId: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

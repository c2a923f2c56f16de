package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Posted when the card's overlay asks to open the deep link [url].
 */
internal class BCUiCardViewEventOnLoadDeepLink(val url: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

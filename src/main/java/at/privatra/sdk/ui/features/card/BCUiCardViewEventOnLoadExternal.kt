package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Posted when the card's overlay asks to open [url] in the external browser.
 */
internal class BCUiCardViewEventOnLoadExternal(val url: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

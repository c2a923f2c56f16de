package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Posted when the card's overlay asks to open [url] with [title] in the SDK's web view.
 */
internal class BCUiCardViewEventOnLoadInternal(val title: String, val url: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

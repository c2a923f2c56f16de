package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Posted when the card asks to (continue to) onboard, at [url] when it names one.
 */
internal class BCUiCardViewEventOnOnboarding(val title: String = "", val url: String = "") : BCUiCardViewEvent(BCUiEventType.INTERNAL)

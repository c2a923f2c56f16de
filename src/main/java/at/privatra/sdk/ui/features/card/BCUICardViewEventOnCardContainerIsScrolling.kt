/*
 * CardContainerViewModel posts this internal event only when the scrolling flag changes.
 */
package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUICardViewEventOnCardContainerIsScrolling(val isScrolling: Boolean) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

package at.privatra.sdk.ui.features.prisano

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * View event called by the UI component to indicate the customer's successful payment.
 */
object BCUiPrisanoViewEventOnSuccess : BCUiPrisanoViewEvent(BCUiEventType.ALL)

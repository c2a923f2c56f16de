package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The user cancelled the payment an m-commerce request started.
 */
internal object BCUICardViewEventOnMCommerceCancelled : BCUiCardViewEvent(BCUiEventType.INTERNAL)

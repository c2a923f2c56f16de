package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Posted when an app-to-app (m-commerce) request fails with [error]; the card view shows it.
 */
internal class BCUICardViewEventOnMCommerceError(val error: BCUiError) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * A payment or merchant token request waits for the user's confirmation.
 */
internal object BCUICardViewEventOnUserConfirmationRequired : BCUiCardViewEvent(BCUiEventType.INTERNAL)

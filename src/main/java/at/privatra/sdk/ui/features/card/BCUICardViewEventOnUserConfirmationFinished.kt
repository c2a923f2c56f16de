package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The payment no longer waits for the user's confirmation.
 */
internal object BCUICardViewEventOnUserConfirmationFinished : BCUiCardViewEvent(BCUiEventType.INTERNAL)

package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The cards were loaded from the server and their barcodes fetched.
 */
internal object BCUiCardViewEventOnOnlineBarcodeSyncCompleted : BCUiCardViewEvent(BCUiEventType.INTERNAL)

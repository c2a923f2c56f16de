package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The barcodes of the cards known so far were fetched once after a reset.
 */
internal object BCUiCardViewEventOnBarcodeSyncCompleted : BCUiCardViewEvent(BCUiEventType.INTERNAL)

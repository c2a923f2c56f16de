package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The user asks for a new barcode of the card (after a payment or an expired barcode).
 */
internal object BCUiCardViewEventOnReloadBarcode : BCUiCardViewEvent(BCUiEventType.INTERNAL)

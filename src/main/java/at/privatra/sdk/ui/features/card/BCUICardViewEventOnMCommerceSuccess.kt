package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * The payment an m-commerce barcode request started was approved: [token] and [barcode] go back to
 * the requesting app.
 */
internal class BCUICardViewEventOnMCommerceSuccess(val token: String, val barcode: String) : BCUiCardViewEvent(BCUiEventType.INTERNAL)

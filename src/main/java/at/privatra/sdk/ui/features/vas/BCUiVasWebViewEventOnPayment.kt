/*
 * Payment event carrying the payment parameter string plus the isOverlayWebView flag, with type
 * ALL.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiVasWebViewEventOnPayment(
    val paymentParams: String,
    val isOverlayWebView: Boolean,
) : BCUiVasWebViewEvent(BCUiEventType.ALL)

package at.privatra.sdk.ui.features.prisano

import at.privatra.sdk.ui.business.models.BCUiPrisanoPaymentData
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * View Event called by the UI component to indicate the customer is ready for payment.
 */
class BCUiPrisanoViewEventOnRequestPayment(
    val paymentData: BCUiPrisanoPaymentData
) : BCUiPrisanoViewEvent(BCUiEventType.ALL)

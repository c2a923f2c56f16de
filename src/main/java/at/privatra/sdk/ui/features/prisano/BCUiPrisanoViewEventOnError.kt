package at.privatra.sdk.ui.features.prisano

import at.privatra.sdk.ui.business.models.BCUiPrisanoPaymentData
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * View event called by the UI component if an error occurred during the transaction.
 */
class BCUiPrisanoViewEventOnError(
    val error: BCUiError,
    val paymentData: BCUiPrisanoPaymentData? = null
) : BCUiPrisanoViewEvent(BCUiEventType.ALL)

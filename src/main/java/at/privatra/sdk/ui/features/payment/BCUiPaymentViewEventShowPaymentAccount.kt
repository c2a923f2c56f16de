package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Asks for the chooser of the [accounts] that can pay an app-to-app request.
 */
internal class BCUiPaymentViewEventShowPaymentAccount(val accounts: List<BCUiPayableAccount>) : BCUiPaymentViewEvent(BCUiEventType.INTERNAL)

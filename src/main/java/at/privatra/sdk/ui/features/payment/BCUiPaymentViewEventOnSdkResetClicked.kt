/*
 * Singleton payment event of type ALL with no payload.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal object BCUiPaymentViewEventOnSdkResetClicked : BCUiPaymentViewEvent(
    BCUiEventType.ALL
)

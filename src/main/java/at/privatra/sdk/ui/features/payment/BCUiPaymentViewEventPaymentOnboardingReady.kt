/*
 * Singleton payment event typed INTERNAL rather than ALL like its siblings.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal object BCUiPaymentViewEventPaymentOnboardingReady : BCUiPaymentViewEvent(
    BCUiEventType.INTERNAL
)

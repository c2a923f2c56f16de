/*
 * Navigation event of internal type that wraps a NavigationRequest for the payment view.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.business.notification.BCUiEventType

class NavigationEventForPaymentView(
    val navigationRequest: NavigationRequest
) : NavigationEvent(BCUiEventType.INTERNAL)

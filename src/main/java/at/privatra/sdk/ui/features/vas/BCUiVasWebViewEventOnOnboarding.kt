/*
 * Singleton onboarding event that carries no data and uses event type ALL.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.business.notification.BCUiEventType

object BCUiVasWebViewEventOnOnboarding : BCUiVasWebViewEvent(BCUiEventType.ALL)

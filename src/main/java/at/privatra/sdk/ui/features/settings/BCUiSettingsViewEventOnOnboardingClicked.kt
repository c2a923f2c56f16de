package at.privatra.sdk.ui.features.settings

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * [BCUiSettingsViewEvent] raised when onboarding item is clicked
 */
internal object BCUiSettingsViewEventOnOnboardingClicked : BCUiSettingsViewEvent(BCUiEventType.INTERNAL)

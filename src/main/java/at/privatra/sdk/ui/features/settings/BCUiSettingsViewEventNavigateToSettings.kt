package at.privatra.sdk.ui.features.settings

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * [BCUiSettingsViewEvent] asking the payment screen to open the settings.
 */
internal object BCUiSettingsViewEventNavigateToSettings : BCUiSettingsViewEvent(BCUiEventType.INTERNAL)

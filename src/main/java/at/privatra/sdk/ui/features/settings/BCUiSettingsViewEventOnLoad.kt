package at.privatra.sdk.ui.features.settings

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * [BCUiSettingsViewEvent] raised when the view is loaded
 */
internal class BCUiSettingsViewEventOnLoad(val title: String, val url: String) : BCUiSettingsViewEvent(
    BCUiEventType.ALL)

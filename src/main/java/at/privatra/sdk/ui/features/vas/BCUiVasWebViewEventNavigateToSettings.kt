package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * [BCUiVasWebViewEvent] asking the payment screen to open the settings.
 */
internal object BCUiVasWebViewEventNavigateToSettings : BCUiVasWebViewEvent(BCUiEventType.INTERNAL)

package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * [BCUiWebViewEvent] asking the payment screen to open the settings.
 */
internal object BCUiWebViewEventNavigateToSettings : BCUiWebViewEvent(BCUiEventType.INTERNAL)

package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * This event gets posted to the @see [NotificationRepository] when the web view requests to be closed.
 *
 * All instances will be posted as [BCUiEventType.ALL].
 */
object BCUiWebViewEventOnClose : BCUiWebViewEvent(
    type = BCUiEventType.ALL
)

package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * This event gets posted to the @see [NotificationRepository] when the Title of web page was updated.
 *
 * All instances will be posted as [BCUiEventType.ALL].
 */
class BCUiWebViewEventOnTitleUpdated internal constructor(
    val title: String
) : BCUiWebViewEvent(
    type = BCUiEventType.ALL
)

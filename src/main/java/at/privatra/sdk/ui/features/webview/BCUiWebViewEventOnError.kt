package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * This event gets posted to the @see [NotificationRepository] when the web view reports an error.
 * All instances will be posted as [BCUiEventType.ALL].
 *
 * @property errorType indicates the cause of error
 */
class BCUiWebViewEventOnError internal constructor (
    val errorType: BCUiError
) : BCUiWebViewEvent(
    type = BCUiEventType.ALL
)

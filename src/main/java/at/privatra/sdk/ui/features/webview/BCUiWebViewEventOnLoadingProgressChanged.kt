/*
 * A web view event of type ALL that carries the page's loading progress.
 */
package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiWebViewEventOnLoadingProgressChanged(
    val progress: Int
) : BCUiWebViewEvent(BCUiEventType.ALL)

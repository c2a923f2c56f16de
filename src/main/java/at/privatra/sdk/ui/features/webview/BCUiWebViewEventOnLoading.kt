/*
 * A web view event of type ALL that carries whether the page is loading.
 */
package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiWebViewEventOnLoading(
    val loading: Boolean
) : BCUiWebViewEvent(BCUiEventType.ALL)

/*
 * A web view event of type ALL that carries whether resuming is allowed.
 */
package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiWebViewEventOnAllowResume(
    val resumeAllowed: Boolean
) : BCUiWebViewEvent(BCUiEventType.ALL)

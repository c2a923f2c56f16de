/*
 * Overlay event carrying a URL, an optional title and options, and the height as a percentage.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiVasWebViewEventOnOverlayWebView(
    val url: String,
    val title: String?,
    val heightInPercent: Int,
    val options: String?
) : BCUiVasWebViewEvent(BCUiEventType.ALL)

/*
 * Load event with a URL; loadExternal is false when the caller omits it.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiVasWebViewEventOnLoad(val url: String, val loadExternal: Boolean = false) : BCUiVasWebViewEvent(BCUiEventType.ALL)

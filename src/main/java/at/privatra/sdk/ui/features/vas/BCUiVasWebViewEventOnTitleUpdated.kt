/*
 * Title-update event carrying the new title string and using event type ALL.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiVasWebViewEventOnTitleUpdated(val title: String) : BCUiVasWebViewEvent(BCUiEventType.ALL)

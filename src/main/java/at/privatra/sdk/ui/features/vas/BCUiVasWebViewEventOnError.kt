/*
 * Error event that carries the BCUiError describing the failure and uses event type ALL.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiVasWebViewEventOnError(val errorType: BCUiError) : BCUiVasWebViewEvent(BCUiEventType.ALL)

/*
 * Scan event that carries a BCUiError value and uses event type ALL like its siblings.
 */
package at.privatra.sdk.ui.features.scan

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiScanViewEventOnError(val errorType: BCUiError) : BCUiScanViewEvent(type = BCUiEventType.ALL)

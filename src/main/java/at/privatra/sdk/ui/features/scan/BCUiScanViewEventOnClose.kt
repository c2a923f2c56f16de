/*
 * Singleton event posted when the scan screen's cancel button is tapped.
 */
package at.privatra.sdk.ui.features.scan

import at.privatra.sdk.ui.business.notification.BCUiEventType

object BCUiScanViewEventOnClose : BCUiScanViewEvent(type = BCUiEventType.ALL)

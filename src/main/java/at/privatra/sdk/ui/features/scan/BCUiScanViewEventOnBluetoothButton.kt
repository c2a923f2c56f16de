/*
 * Singleton event posted when the scan screen's bluetooth button is tapped.
 */
package at.privatra.sdk.ui.features.scan

import at.privatra.sdk.ui.business.notification.BCUiEventType

object BCUiScanViewEventOnBluetoothButton : BCUiScanViewEvent(type = BCUiEventType.ALL)

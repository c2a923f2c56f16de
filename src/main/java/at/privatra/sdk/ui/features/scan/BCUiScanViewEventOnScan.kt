/*
 * Event that carries the text of a newly decoded barcode from the scan callback.
 */
package at.privatra.sdk.ui.features.scan

import at.privatra.sdk.ui.business.notification.BCUiEventType

class BCUiScanViewEventOnScan(val code: String) : BCUiScanViewEvent(type = BCUiEventType.ALL)

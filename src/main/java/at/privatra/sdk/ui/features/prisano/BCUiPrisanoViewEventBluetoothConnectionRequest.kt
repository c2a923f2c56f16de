package at.privatra.sdk.ui.features.prisano

import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Posted when Bluetooth is granted for a connect code; [ssid] names the vending machine, null lets the user pick it.
 */
class BCUiPrisanoViewEventBluetoothConnectionRequest(val ssid: String?) : BCUiPrisanoViewEvent(BCUiEventType.INTERNAL)

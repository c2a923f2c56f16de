package at.privatra.sdk.ui.business.models

import at.privatra.sdk.bluetooth.BCBluetoothManager
import at.privatra.sdk.token.BCTokenManager

/**
 * The server environment the UI SDK runs against; the token and Bluetooth SDKs get the same one.
 */
enum class BCUiEnvironment {
    PRODUCTION, SANDBOX, STAGING
}

fun BCUiEnvironment.toTokenEnvironment(): BCTokenManager.Environment = BCTokenManager.Environment.valueOf(name)

fun BCUiEnvironment.toBluetoothEnvironment(): BCBluetoothManager.Environment = BCBluetoothManager.Environment.valueOf(name)

package at.privatra.sdk.ui.business.models

/**
 * An error the SDK's screens report; the repositories throw them.
 */
sealed class BCUiError(message: String? = null) : Exception(message)

object BCUiBluetoothNotAvailableError : BCUiError("Bluetooth is not available")

object BCUiBluetoothPermissionError : BCUiError("Bluetooth permission missing")

object BCUiLocationPermissionError : BCUiError("Location permission missing")

object BCUiNoVendingMachineConnectedError : BCUiError("No vending machine connected")

object BCUiNetworkError : BCUiError("No network connection")

object BCUiMCommerceError : BCUiError("The payment request could not be handled")

object BCUiPrisanoNotSupportedError : BCUiError("The account does not support vending machines")

object BCUiNoPayableAccountsError : BCUiError("No payable account")

class BCUiGenericError(message: String?) : BCUiError(message)

/**
 * The error as the screens report it: a BCUiError stays as it is, any other becomes generic.
 */
fun map(e: Throwable): BCUiError = e as? BCUiError ?: BCUiGenericError(e.message)

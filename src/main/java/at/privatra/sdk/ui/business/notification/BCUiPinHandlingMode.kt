package at.privatra.sdk.ui.business.notification

/**
 * Who handles the PIN: the SDK's own PIN screens (DEFAULT), or the host app, which creates the PIN
 * (PINCREATEDBYAPP) or verifies it (PINVERIFIEDBYAPP) itself. UserRepository stores it by ordinal.
 */
enum class BCUiPinHandlingMode {
    DEFAULT, PINCREATEDBYAPP, PINVERIFIEDBYAPP
}

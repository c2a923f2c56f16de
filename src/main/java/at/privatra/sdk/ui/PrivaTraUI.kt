package at.privatra.sdk.ui

/**
 * The host app's callbacks for the icons of the card header; unset ones do nothing.
 */
object PrivaTraUI {
    var onScanButtonTap: (() -> Unit)? = null
    var onWarningButtonTap: (() -> Unit)? = null
    var onSettingsButtonTap: (() -> Unit)? = null
}

package app.webview

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiLocationPermissionError
import kotlin.jvm.internal.Lambda

/**
 * Passes an error to [onError]; in any mode but 0 it is reported as a location permission error.
 */
class ErrorHandler(
    val mode: Int,
    val onError: (BCUiError) -> Unit,
) : Lambda<Unit>(1), (BCUiError) -> Unit {
    override fun invoke(error: BCUiError) {
        when (mode) {
            // Any mode other than 0 discards the incoming error and reports the location
            // permission error instead.
            0 -> onError(error)
            else -> onError(BCUiLocationPermissionError)
        }
    }
}

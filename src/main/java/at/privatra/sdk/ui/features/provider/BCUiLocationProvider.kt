package at.privatra.sdk.ui.features.provider

import android.location.Location
import java.io.Serializable

/**
 * This extends Serializable, so implementations and any state they hold must be serializable too.
 */
interface BCUiLocationProvider : Serializable  {
    /**
     * useCache defaults to true, so callers must pass false explicitly to opt out of the cached
     * location.
     */
    fun getLocation(
        success: (Location) -> Unit,
        error: (Throwable) -> Unit,
        useCache: Boolean = true
    )

    /**
     * Requests the location permission.
     */
    fun requestLocationPermission(
        success: () -> Unit,
        error: (Throwable) -> Unit
    )

    /**
     * Let the user turn on the location settings.
     */
    fun requestLocationService(
        success: () -> Unit,
        error: (Throwable) -> Unit
    )
}

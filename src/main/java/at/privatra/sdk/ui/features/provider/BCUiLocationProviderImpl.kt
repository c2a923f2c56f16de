/*
 * Decides where a location comes from and walks the user through the runtime location permission
 * before any device location is read. Each public entry point goes through requestPermission,
 * which raises a PermissionRequest and maps its four possible results to the success path, an
 * error, a rationale dialog or a permanently-denied dialog. Dialogs are raised through
 * messageRequest, and their buttons call back into the same flow or open system settings.
 * getLocation can skip the device entirely when the configuration forces a default location, and
 * it falls back to that default whenever permission or the reading fails.
 */
package at.privatra.sdk.ui.features.provider

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build
import android.provider.Settings
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiLocationPermissionError
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.getApplicationName
import at.privatra.sdk.ui.presentation.extensions.getCancelButton
import at.privatra.sdk.ui.presentation.extensions.getContinueButton
import at.privatra.sdk.ui.presentation.extensions.getSettingsButton
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.location.LocationService
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/**
 *
 * Handles location services and permissions required to use these services.
 */
internal class BCUiLocationProviderImpl(
    private val context: Context,
    private val permissionRequest: ViewRequestImpl<PermissionRequest>,
    private val messageRequest: ViewRequestImpl<MessageRequest>,
) :
    BCUiLocationProvider, KoinComponent {
    /**
     * Resolved through Koin by a lazy delegate, so the lookup happens on first access rather than
     * at construction.
     */
    private val settingsRepository: SettingsRepository by inject()
    private val locationService: LocationService by inject()

    /**
     * Request location service.
     */
    override fun requestLocationService(success: () -> Unit, error: (Throwable) -> Unit) {
        // When permission is granted but location services are off, neither callback is called;
        // the user only sees the settings dialog. A permission failure is passed straight to
        // error.
        requestPermission(askPermissionRationale = true, success = {
            if (locationService.isLocationServiceEnabled()) success() else openLocationServiceDialog()
        }, error::invoke)
    }

    /**
     * Request location permission.
     */
    override fun requestLocationPermission(success: () -> Unit, error: (Throwable) -> Unit) {
        requestPermission(askPermissionRationale = true, success = success, error = error)
    }

    /**
     * Get latest location.
     *
     * @param success success request action.
     * @param error failure reason provider
     * @param askPermission true to request the location permission first.
     */
    override fun getLocation(success: (Location) -> Unit, error: (Throwable) -> Unit, askPermission: Boolean) {
        // When the forced default is on, no permission is requested and the device is never
        // queried; without a configured default the caller gets BCUiLocationPermissionError.
        if (settingsRepository.config.forceDefaultLocation) {
            settingsRepository.config.defaultLocation?.let {
                success.invoke(it)
            } ?: error.invoke(BCUiLocationPermissionError)
        } else if (askPermission) {
            // On grant it recurses with askPermission false, which reaches the device branch. Any
            // permission failure is replaced by the default-location fallback, so the caller's
            // error only fires when no default is configured.
            requestPermission(
                askPermissionRationale = true,
                success = { getLocation(success, error, false) },
                error = { setDefaultLocation(success, error) }
            )
        } else {
            // GlobalScope.launch without a dispatcher runs on Dispatchers.Default, so both
            // callbacks here run on a background thread and not on the main thread. A null device
            // location falls back to the configured default.
            GlobalScope.launch {
                locationService.getLocation()?.let { success(it) } ?: setDefaultLocation(success, error)
            }
        }
    }

    /**
     * Request Permission.
     *
     * @param askPermissionRationale ask rationale before requesting location permission.
     * @param success success request action.
     * @param error failure reason provider
     */
    private fun requestPermission(
        askPermissionRationale: Boolean,
        success: () -> Unit,
        error: (Throwable) -> Unit
    ) {
        // On API 29 (Q) and newer the fine permission is requested, and below that the coarse one.
        // For example, a device on API 28 asks only for ACCESS_COARSE_LOCATION.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // This local shadows the injected permissionRequest field, which is why the raise below
        // needs this. to reach the field.
        val permissionRequest = PermissionRequest(permissions, askPermissionRationale) { result ->
            when (result) {
                PermissionRequest.PermissionResult.GRANTED -> success()
                PermissionRequest.PermissionResult.DENIED -> error(BCUiLocationPermissionError)
                // The rationale dialog's Continue button requests again with
                // askPermissionRationale false. This keeps the second attempt from coming back
                // here and showing the dialog in a loop.
                PermissionRequest.PermissionResult.ASK_PERMISSION_RATIONALE -> openExplanationDialog(success, error)
                // The error callback fires only if the user cancels this dialog. Choosing settings
                // leaves both callbacks uncalled.
                PermissionRequest.PermissionResult.PERMANENTLY_DENIED -> openPermanentlyDeniedDialog(error)
            }
        }
        this.permissionRequest.raise(permissionRequest)
    }

    /**
     * Explains why the location permission is needed before asking again.
     */
    private fun openExplanationDialog(success: () -> Unit, error: (Throwable) -> Unit) {
        // Both the title and message resources are format strings that receive the application
        // name as their argument.
        val model = BCUiDialogModel(
            R.drawable.bcui_ic_error,
            R.color.privatra_blue,
            title = String.format(
                context.getString(R.string.bcui_permission_location_title),
                context.getApplicationName()
            ),
            text = String.format(
                context.getString(R.string.bcui_permission_location_message),
                context.getApplicationName()
            ),
            actions = listOf(
                context.getCancelButton { error(BCUiLocationPermissionError) },
                context.getContinueButton { requestPermission(false, success, error) }
            )
        )
        messageRequest.raise(DialogRequest(model))
    }

    /**
     * Informs that location services are disabled and offers to open the settings.
     */
    private fun openLocationServiceDialog() {
        val model = BCUiDialogModel(
            R.drawable.bcui_ic_error,
            R.color.privatra_blue,
            title = context.getString(R.string.bcui_location_disabled_title),
            text = String.format(
                context.getString(R.string.bcui_location_disabled_message),
                context.getApplicationName()
            ),
            actions = listOf(
                context.getCancelButton(),
                context.getSettingsButton {
                    // FLAG_ACTIVITY_NEW_TASK is required because context may not be an Activity,
                    // and Android rejects startActivity from a non-Activity context without it.
                    context.startActivity(
                        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            )
        )
        messageRequest.raise(DialogRequest(model))
    }

    /**
     * Informs that the location permission was permanently denied and offers to open the app settings.
     */
    private fun openPermanentlyDeniedDialog(error: (Throwable) -> Unit) {
        val model = BCUiDialogModel(
            R.drawable.bcui_ic_error,
            R.color.privatra_blue,
            title = context.getString(R.string.bcui_permission_location_denied_title),
            text = String.format(
                context.getString(R.string.bcui_permission_location_denied_message),
                context.getApplicationName()
            ),
            actions = listOf(
                context.getCancelButton { error(BCUiLocationPermissionError) },
                context.getSettingsButton {
                    // The package URI opens this app's own details page, where the user can grant
                    // the denied permission by hand.
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null)
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            )
        )
        messageRequest.raise(DialogRequest(model))
    }

    /**
     * Falls back to the configured default location, fails if there is none.
     */
    private fun setDefaultLocation(success: (Location) -> Unit, error: (Throwable) -> Unit) {
        // Shared by both fallback paths of getLocation. The error is always
        // BCUiLocationPermissionError, even when the device reading itself returned null.
        settingsRepository.config.defaultLocation?.let {
            success.invoke(it)
        } ?: error.invoke(BCUiLocationPermissionError)
    }
}

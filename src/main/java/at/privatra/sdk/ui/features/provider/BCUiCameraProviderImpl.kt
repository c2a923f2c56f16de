/*
 * Asks for the camera runtime permission through the permissionRequest channel and shows its
 * dialogs through messageRequest. Results move between requestPermission and the explanation
 * dialog until the flow ends. It ends in success, in error with a SecurityException, or in a
 * dialog leading to this app's settings page.
 */
package at.privatra.sdk.ui.features.provider

import android.Manifest.permission.CAMERA
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.presentation.extensions.getApplicationName
import at.privatra.sdk.ui.presentation.extensions.getCancelButton
import at.privatra.sdk.ui.presentation.extensions.getContinueButton
import at.privatra.sdk.ui.presentation.extensions.getSettingsButton
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest

class BCUiCameraProviderImpl(
    private val context: Context,
    private val permissionRequest: ViewRequestImpl<PermissionRequest>,
    private val messageRequest: ViewRequestImpl<MessageRequest>
) : BCUiCameraProvider {
    override fun requestCameraPermission(
        success: () -> Unit,
        error: (Throwable) -> Unit
    ) {
        // The first request explains first (rationale dialog); its Continue retry passes false and asks.
        requestPermission(true, success, error)
    }

    /**
     * Raises the CAMERA prompt and routes its result. Example: the first call passes true,
     * ASK_PERMISSION_RATIONALE shows the explanation dialog, and its Continue button calls back
     * here with false. neverAskAgainPossible is passed unchanged to PermissionRequest, which
     * decides what it means.
     */
    private fun requestPermission(
        neverAskAgainPossible: Boolean,
        success: () -> Unit,
        error: (Throwable) -> Unit
    ) {
        val permissionRequestModel = PermissionRequest(
            arrayOf(CAMERA),
            neverAskAgainPossible,
            { result ->
                when (result) {
                    PermissionRequest.PermissionResult.GRANTED -> success.invoke()
                    // A plain denial is reported through error.
                    PermissionRequest.PermissionResult.DENIED ->
                        error.invoke(SecurityException("Camera permission denied"))
                    // Success and error travel through the dialog so a later answer still reaches
                    // the original caller; a repeated rationale result shows the dialog again.
                    PermissionRequest.PermissionResult.ASK_PERMISSION_RATIONALE ->
                        openExplanationDialog(success, error)
                    // Here neither success nor error is invoked; only the settings dialog is
                    // shown.
                    PermissionRequest.PermissionResult.PERMANENTLY_DENIED ->
                        openPermanentlyDeniedDialog()
                }
            }
        )
        permissionRequest.raise(permissionRequestModel)
    }

    private fun openExplanationDialog(
        success: () -> Unit,
        error: (Throwable) -> Unit
    ) {
        // The title resource needs a placeholder for the application name passed to format; the
        // message text is not formatted.
        val dialog = BCUiDialogModel(
            R.drawable.bcui_ic_error,
            R.color.privatra_blue,
            title = context.getString(R.string.bcui_permission_camera_title)
                .format(context.getApplicationName()),
            text = context.getString(R.string.bcui_permission_camera_message),
            actions = listOf(
                context.getCancelButton(),
                context.getContinueButton {
                    // Retries the prompt with false, the second step of the flow started by
                    // requestCameraPermission.
                    requestPermission(false, success, error)
                }
            )
        )
        val messageRequestModel = DialogRequest(dialog)
        messageRequest.raise(messageRequestModel)
    }

    private fun openPermanentlyDeniedDialog() {
        val dialog = BCUiDialogModel(
            R.drawable.bcui_ic_error,
            R.color.privatra_blue,
            title = context.getString(R.string.bcui_permission_camera_denied_title),
            text = context.getString(R.string.bcui_permission_camera_denied_message)
                .format(context.getApplicationName()),
            actions = listOf(
                context.getCancelButton(),
                context.getSettingsButton {
                    // The package URI opens this app's own details page, and
                    // FLAG_ACTIVITY_NEW_TASK allows starting it from a non-Activity context.
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null)
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            )
        )
        val messageRequestModel = DialogRequest(dialog)
        messageRequest.raise(messageRequestModel)
    }
}

/*
 * Checks that the device can use Bluetooth and asks for the Bluetooth runtime permissions. Every
 * user-facing step goes through two channels: permissionRequest raises the system prompt and
 * messageRequest shows dialogs. requestBluetooth reports missing BLE hardware through error and
 * calls success when the adapter is on. The permission path cycles between requestPermission and
 * the explanation dialog, and ends in success, error or a dialog pointing to this app's settings
 * page.
 */
package at.privatra.sdk.ui.features.provider

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresApi
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiBluetoothNotAvailableError
import at.privatra.sdk.ui.business.models.BCUiBluetoothPermissionError
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.presentation.extensions.getApplicationName
import at.privatra.sdk.ui.presentation.extensions.getCancelButton
import at.privatra.sdk.ui.presentation.extensions.getContinueButton
import at.privatra.sdk.ui.presentation.extensions.getSettingsButton
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest

class BCUiBluetoothProviderImpl(
    private val context: Context,
    private val permissionRequest: ViewRequestImpl<PermissionRequest>,
    private val messageRequest: ViewRequestImpl<MessageRequest>
) : BCUiBluetoothProvider {
    override fun requestBluetooth(
        success: () -> Unit,
        error: (Throwable) -> Unit
    ) {
        // Devices without Bluetooth Low Energy stop here, with no dialog and no call to success.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            error.invoke(BCUiBluetoothNotAvailableError)
        } else {
            // The safe cast and nullable adapter let a missing service or adapter fall into the
            // disabled branch, because null != true.
            val bluetoothManager =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
            // In this branch this method invokes neither success nor error; it only raises the
            // settings dialog.
            if (bluetoothAdapter?.isEnabled != true) {
                val dialog = BCUiDialogModel(
                    R.drawable.bcui_ic_error,
                    R.color.privatra_blue,
                    title = context.getString(R.string.bcui_permission_bluetooth_disabled_title),
                    text = context.getString(R.string.bcui_permission_bluetooth_disabled_message),
                    actions = listOf(
                        context.getCancelButton(),
                        context.getSettingsButton {
                            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an
                            // Activity, and starting an activity from a non-Activity context
                            // requires it.
                            context.startActivity(
                                Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    )
                )
                val messageRequestModel = DialogRequest(dialog)
                messageRequest.raise(messageRequestModel)
            } else
                success.invoke()
        }
    }

    /**
     * BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from Android 12 (API 31),
     * so callers must check the SDK level first.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    override fun requestBluetoothPermission(
        success: () -> Unit,
        error: (Throwable) -> Unit
    ) {
        // The first request explains first (rationale dialog); re-requests from the explanation
        // dialog pass false and ask.
        requestPermission(true, success, error)
    }

    /**
     * Raises one prompt for both permissions and routes the single combined result, passing
     * neverAskAgainPossible unchanged to PermissionRequest. Example: the first call passes true,
     * ASK_PERMISSION_RATIONALE opens the explanation dialog, and Continue calls back here with
     * false.
     */
    private fun requestPermission(
        neverAskAgainPossible: Boolean,
        success: () -> Unit,
        error: (Throwable) -> Unit
    ) {
        val permissionRequestModel = PermissionRequest(
            arrayOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN),
            neverAskAgainPossible,
            { result ->
                when (result) {
                    PermissionRequest.PermissionResult.GRANTED -> success.invoke()
                    // A plain denial is reported through error.
                    PermissionRequest.PermissionResult.DENIED -> error.invoke(BCUiBluetoothPermissionError)
                    // Success and error are carried through the dialog so a later grant or denial
                    // still reaches the original caller; another rationale result reopens the
                    // dialog.
                    PermissionRequest.PermissionResult.ASK_PERMISSION_RATIONALE ->
                        openExplanationDialog(success, error)
                    // This path drops the callbacks: neither success nor error is invoked, only
                    // the settings dialog appears.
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
        // The title is formatted with the application name, so its resource needs a placeholder
        // for it; the message is used as is.
        val dialog = BCUiDialogModel(
            R.drawable.bcui_ic_error,
            R.color.privatra_blue,
            title = context.getString(R.string.bcui_prisaNo_bluetoothDialog_title)
                .format(context.getApplicationName()),
            text = context.getString(R.string.bcui_prisaNo_bluetoothDialog_message),
            actions = listOf(
                context.getCancelButton(),
                context.getContinueButton {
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
            title = context.getString(R.string.bcui_permission_bluetooth_denied_title),
            text = context.getString(R.string.bcui_permission_bluetooth_denied_message)
                .format(context.getApplicationName()),
            actions = listOf(
                context.getCancelButton(),
                context.getSettingsButton {
                    // Uri.fromParts builds a package URI for this app, so settings opens on its
                    // own details page.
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

/*
 * Opens the system app-details settings screen for this fragment's own package when a dialog
 * button is clicked.
 */
package at.privatra.sdk.ui.presentation.viewservices

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import at.privatra.sdk.ui.BCFragmentBase

internal class OpenSettingsClickListener(private val base: BCFragmentBase) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", this@OpenSettingsClickListener.base.activity!!.packageName, null)
        intent.data = uri
        // Code 1 matches PERMISSION_REQUEST_CODE, the only code
        // BCUIPermissionService.onActivityResult handles when it re-checks the requested
        // permissions.
        this.base.startActivityForResult(intent, 1)
    }
}

package at.privatra.sdk.ui.presentation.viewservices.permission

import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

/**
 * Receives the system's answers to a permission request; true when the answer was consumed.
 */
interface BCUIPermissionRequestHandler {
    fun onRequestPermissionsResult(fragment: Fragment, requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    fun onActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}

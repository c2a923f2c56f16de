package at.privatra.sdk.ui.presentation.viewservices

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.BCFragmentBase
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.presentation.viewservices.permission.BCUIPermissionRequestHandler
import at.privatra.sdk.ui.presentation.viewservices.permission.BCUIPermissionResultHandler

/**
 * This implementation of [BCUIPermissionRequestHandler] requests permissions and handles permission denial with
 * optional explanation dialogs. Additionally, if apps with running foreground services (which may draw display
 * overlays) are detected, a warning dialog is shown instead of the permission request.
 *
 *
 * It handles both denial requests that require Rationales as well as those that forbid to ask again, in which
 * cases it gracefully guides the user to the settings app.
 */
class BCUIPermissionService : BCUIPermissionRequestHandler {

    private var resultHandler: BCUIPermissionResultHandler? = null
    private var requestedPermissions: Array<String>? = null

    private var deniedPermanentlyTitle: String? = null
    private var deniedPermanentlyMessage: String? = null

    private var overlaysDetected: Boolean = false
    private var deniedPermanently: Boolean = false

    private fun isPermissionGranted(context: Context?, permission: String): Boolean {
        // Before M, permissions are granted at install, so the answer is true and context may be
        // null; from M on, context must be non-null.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            true
        } else ContextCompat.checkSelfPermission(context!!, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun areAllPermissionsGranted(context: Context?, permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (!isPermissionGranted(context, permission)) {
                return false
            }
        }
        return true
    }

    private fun isAnyPermissionPermanentlyDenied(fragment: Fragment, permissions: Array<String>): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // One permission without a rationale is enough to flag the whole request.
            if (permissions.any { !fragment.shouldShowRequestPermissionRationale(it) }) {
                return true
            }
        }
        return false
    }

    private fun shouldShowAnyRationale(fragment: Fragment, permissions: Array<String>): Boolean {
        for (perm in permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (fragment.shouldShowRequestPermissionRationale(perm)) {
                    return true
                }
            }
        }
        return false
    }

    private fun getUngrantedPermissions(context: Context?, permissions: Array<String>): Array<String> {
        val ungranted = ArrayList<String>()
        for (permission in permissions) {
            if (!isPermissionGranted(context, permission)) {
                ungranted.add(permission)
            }
        }
        return ungranted.toTypedArray()
    }

    private fun requestWithExplanation(
            fragment: Fragment,
            permissions: Array<String>,
            handler: BCUIPermissionResultHandler?,
            permissionExplanationTitle: String?,
            permissionExplanationMessage: String?,
            deniedPermanentlyExplanationTitle: String?,
            deniedPermanentlyExplanationMessage: String?
    ) {

        // The single shared instance holds only the latest request's texts and handler, and each
        // call overwrites them.
        this.deniedPermanentlyTitle = deniedPermanentlyExplanationTitle
        this.deniedPermanentlyMessage = deniedPermanentlyExplanationMessage

        // Only ungranted permissions go to the system prompt, but the rationale checks below use
        // the full list.
        val ungranted = getUngrantedPermissions(fragment.activity, permissions)

        // When everything is already granted, the handler is called at once and no request state
        // is stored.
        if (ungranted.isEmpty()) {
            handler?.granted()
        } else {
            // Read before the system prompt appears, because the rationale flag changes once the
            // user answers; onRequestPermissionsResult relies on this stored value to decide
            // whether to offer settings.
            deniedPermanently = isAnyPermissionPermanentlyDenied(fragment, permissions)
            resultHandler = handler
            // The explanation needs a title, a BCFragmentBase to host the alert, and at least one
            // permission the system marks for a rationale.
            if (!TextUtils.isEmpty(permissionExplanationTitle) &&
                    fragment is BCFragmentBase &&
                    shouldShowAnyRationale(fragment, permissions)) {
                val positive = fragment.getString(R.string.privatra_sdk_ui_permission_dialog_next)
                showPermissionDialog(permissionExplanationTitle, permissionExplanationMessage, positive,
                        DialogInterface.OnClickListener { di: DialogInterface, i: Int ->
                            requestOrShowOverlays(fragment, ungranted, null, null)
                        }, fragment)
            } else {
                // The title passes on so that, if overlays are found, the explanation comes before
                // the warning; with no overlays the system prompt shows directly.
                requestOrShowOverlays(fragment, ungranted, permissionExplanationTitle, permissionExplanationMessage)
            }
        }
    }

    private fun requestOrShowOverlays(fragment: Fragment, permissions: Array<String>,
                                      title: String?, message: String?) {
        val overlays = getOverlayAppNames(fragment.activity!!)
        if (!overlays.isEmpty() && fragment is BCFragmentBase) {
            // Set so that a denial after the overlay warning never leads to the denied-permanently
            // settings dialog.
            this.overlaysDetected = true
            this.requestedPermissions = permissions

            if (!TextUtils.isEmpty(title)) {
                val positive = fragment.getString(R.string.privatra_sdk_ui_permission_dialog_next)
                showPermissionDialog(title, message, positive,
                        DialogInterface.OnClickListener { di: DialogInterface, i: Int ->
                            showOverlayWarningDialog(fragment as BCFragmentBase, overlays)
                        }, fragment as BCFragmentBase)
            } else {
                showOverlayWarningDialog(fragment as BCFragmentBase, overlays)
            }
        } else {
            this.overlaysDetected = false
            fragment.requestPermissions(permissions, PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(
            fragment: Fragment,
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ): Boolean {
        // Other request codes return false and are left for other handlers.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.isEmpty()) {
                this.resultHandler?.notGranted()
                return false
            }
            // The first denied entry ends the loop and returns false; the handler then hears
            // notGranted, or hears later through onActivityResult if the settings dialog is shown.
            for (i in grantResults.indices) {
                val result = grantResults[i]
                val permission = permissions[i]

                if (result == PackageManager.PERMISSION_DENIED) {
                    // The settings dialog needs all of these: no rationale now, no overlay warning
                    // shown, a permanent denial flagged before the request, and a non-empty title.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            fragment is BCFragmentBase &&
                            !fragment.shouldShowRequestPermissionRationale(permission) &&
                            !this.overlaysDetected &&
                            this.deniedPermanently &&
                            !TextUtils.isEmpty(deniedPermanentlyTitle)) {

                        showPermissionDialog(this.deniedPermanentlyTitle, this.deniedPermanentlyMessage,
                                fragment.getString(R.string.privatra_sdk_ui_permission_dialog_open_settings),
                                DialogInterface.OnClickListener { di: DialogInterface, i: Int ->
                                    this.requestedPermissions = permissions

                                    val intent = Intent()
                                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                    val uri = Uri.fromParts("package", fragment.activity!!.packageName, null)
                                    intent.data = uri
                                    // Uses the same request code as the permission request so
                                    // onActivityResult picks up the return from settings.
                                    fragment.startActivityForResult(intent, PERMISSION_REQUEST_CODE)
                                }, (fragment as BCFragmentBase))
                    } else {
                        this.resultHandler?.notGranted()
                    }
                    return false
                }
            }

            // Returns true only if a handler is set; with no handler, control falls through to
            // return false.
            this.resultHandler?.apply {
                granted()
                return true
            }
        }

        return false
    }

    /**
     * Requests a permission from the user and handles the request result.
     *
     * @param fragment         the fragment requesting the permission
     * @param permission       the permission to request
     * @param permissionResultHandler the result handler for this permission request
     */
    fun requestPermission(fragment: Fragment, permission: String,
                          permissionResultHandler: BCUIPermissionResultHandler) {
        requestWithExplanation(fragment, arrayOf(permission), permissionResultHandler, null, null, null, null)
    }

    /**
     * Requests a permission from the user and handles the request result. The user can be first shown an explanation
     * dialog for the permission request, and forwarded to the device settings if permission is denied permanently.
     * Additionally, if apps with running foreground services (which may draw display overlays) are detected, the user
     * is shown a warning dialog instead of the permission request.
     *
     * @param fragment         the fragment requesting the permission
     * @param permission       the permission to request
     * @param permissionResultHandler the result handler for this permission request
     * @param permissionExplanationTitle  the title for a dialog explaining the permission request;
     * leave blank to suppress dialog
     * @param permissionExplanationMessage the message for a dialog explaining the permission request
     * @param deniedPermanentlyExplanationTitle  the title for a dialog explaining a situation in which
     * permission from the user has been denied permanently; leave blank to suppress dialog
     * @param deniedPermanentlyExplanationMessage the message for a dialog explaining a situation in which
     * permission from the user has been denied permanently
     */
    fun requestPermission(fragment: Fragment, permission: String,
                          permissionResultHandler: BCUIPermissionResultHandler,
                          permissionExplanationTitle: String,
                          permissionExplanationMessage: String,
                          deniedPermanentlyExplanationTitle: String,
                          deniedPermanentlyExplanationMessage: String) {
        requestWithExplanation(fragment, arrayOf(permission), permissionResultHandler,
                permissionExplanationTitle, permissionExplanationMessage,
                deniedPermanentlyExplanationTitle, deniedPermanentlyExplanationMessage)
    }

    /**
     * Requests permissions from the user and handles the request result.
     *
     * @param fragment         the fragment requesting the permission
     * @param permissions      the permissions to request
     * @param permissionResultHandler the result handler for this permission request
     */
    fun requestPermissions(fragment: Fragment, permissions: Array<String>,
                           permissionResultHandler: BCUIPermissionResultHandler) {
        requestWithExplanation(fragment, permissions, permissionResultHandler, null, null, null, null)
    }

    /**
     * Requests permissions from the user and handles the request result. The user can be first shown an explanation
     * dialog for the permission request. If permission is denied permanently, the user is forwarded to the device
     * settings. If apps with running foreground services (which may draw display overlays) are detected, the user is
     * shown a warning dialog instead of the permission request.
     *
     * @param fragment           the fragment requesting the permission
     * @param permissions        the permissions to request
     * @param permissionResultHandler   the result handler for this permission request
     * @param permissionExplanationTitle  the title for a dialog explaining the permission request;
     * leave blank to suppress dialog
     * @param permissionExplanationMessage the message for a dialog explaining the permission request
     * @param deniedPermanentlyExplanationTitle  the title for a dialog explaining a situation in which
     * permission from the user has been denied permanently; leave blank to suppress dialog
     * @param deniedPermanentlyExplanationMessage the message for a dialog explaining a situation in which
     * permission from the user has been denied permanently
     */
    fun requestPermissions(fragment: Fragment, permissions: Array<String>,
                           permissionResultHandler: BCUIPermissionResultHandler,
                           permissionExplanationTitle: String,
                           permissionExplanationMessage: String,
                           deniedPermanentlyExplanationTitle: String,
                           deniedPermanentlyExplanationMessage: String) {
        requestWithExplanation(fragment, permissions, permissionResultHandler,
                permissionExplanationTitle, permissionExplanationMessage,
                deniedPermanentlyExplanationTitle, deniedPermanentlyExplanationMessage)
    }

    override fun onActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            this.resultHandler?.apply {
                requestedPermissions?.apply {
                    // The settings screen reports nothing about permissions, so the current grant
                    // state is checked again here.
                    if (areAllPermissionsGranted(context, this@apply)) {
                        granted()
                    } else {
                        notGranted()
                    }
                }
            }

            // Cleared after every matching result, so a later result cannot report the same
            // permissions twice.
            this.requestedPermissions = null
            return true
        }

        return false
    }

    private fun showPermissionDialog(title: String?, message: String?, positive: String,
                                     listener: DialogInterface.OnClickListener, base: BCFragmentBase) {
        base.showAlert(-1, title, message, positive, listener,
                base.getString(R.string.privatra_sdk_ui_permission_dialog_cancel),
                DialogInterface.OnClickListener { di: DialogInterface, i: Int -> resultHandler?.notGranted() })
    }

    private fun getOverlayAppNames(context: Context): List<String> {
        val mngr = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pm = context.packageManager
        // Integer.MAX_VALUE puts no limit on how many running services are listed.
        val runningServices = mngr.getRunningServices(Integer.MAX_VALUE)
        val foregroundRunningAppsList = ArrayList<String>()
        for (service in runningServices) {
            // Only foreground services count as possible overlay sources.
            if (service.foreground) {
                var info: ApplicationInfo? = null
                try {
                    info = pm.getApplicationInfo(service.service.packageName, 0)
                } catch (ignored: PackageManager.NameNotFoundException) {
                }

                // If the package lookup fails, the package name is used in place of the label.
                val name = (if (info != null) pm.getApplicationLabel(info) else service.service.packageName) as String
                // Several services of one app give one entry, so each name is listed only once.
                if (!foregroundRunningAppsList.contains(name)) {
                    foregroundRunningAppsList.add(name)
                }
            }
        }
        return foregroundRunningAppsList
    }

    private fun showOverlayWarningDialog(base: BCFragmentBase, overlays: List<String>) {
        val appName = base.getApplicationName(base.context)
        base.showAlert(-1,
                base.getString(R.string.privatra_sdk_ui_permission_request_display_overlays_detected_title),
                String.format(
                        base.getString(R.string.privatra_sdk_ui_permission_request_display_overlays_detected_message),
                        appName, appName, TextUtils.join(", ", overlays)),
                base.getString(R.string.privatra_sdk_ui_permission_dialog_open_settings),
                OpenSettingsClickListener(base),
                base.getString(R.string.privatra_sdk_ui_permission_dialog_cancel),
                DialogInterface.OnClickListener { di: DialogInterface, i: Int -> resultHandler?.notGranted() })
    }

    companion object {

        /**
         * OpenSettingsClickListener uses the literal 1, which matches this value, so its return
         * from settings also goes through onActivityResult.
         */
        private val PERMISSION_REQUEST_CODE = 1

        private var sharedInstance: BCUIPermissionService? = null

        /**
         * Retrieves the singleton instance of [BCUIPermissionService].
         *
         * @return the permission service instance
         */
        val instance: BCUIPermissionService
            get() {
                // Created on first access; every caller then shares this instance and its
                // per-request state.
                if (sharedInstance == null) {
                    sharedInstance = BCUIPermissionService()
                }
                return sharedInstance!!
            }
    }

}

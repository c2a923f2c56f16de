/*
 * Runs permission requests that arrive as view notifications against the host fragment's activity
 * and reports one outcome per request. subscribePermissionRequest moves each notification onto the
 * main thread and hands it to executePermissionRequest. That method stores the request as pending,
 * then either answers at once or launches the system dialog for the missing permissions only. The
 * launcher registered at construction reads that pending request when the dialog returns. Without
 * a fragment or activity nothing is launched and isPermissionGranted returns false.
 */
package at.privatra.sdk.ui.presentation.viewservices.permission

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * The launcher is registered in the property initializer, so this service has to be built before
 * the fragment is created, as AndroidX requires of registerForActivityResult.
 */
class PermissionServiceImpl @JvmOverloads constructor(val fragment: Fragment? = null) : PermissionService {

    private val disposables = CompositeDisposable()
    /**
     * Null when no fragment was given. Example: CAMERA granted and RECORD_AUDIO denied with a
     * rationale still available gives DENIED; with no rationale it gives PERMANENTLY_DENIED. An
     * empty result map counts as GRANTED.
     */
    private val permissionLauncher =
            fragment?.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
                // The request only counts as granted when every requested permission was granted
                pendingRequest?.result?.invoke(
                        if (results.values.all { it }) PermissionRequest.PermissionResult.GRANTED
                        // a denial with no rationale left was made permanent
                        else if (results.filterValues { !it }.keys.none { fragment!!.shouldShowRequestPermissionRationale(it) })
                            PermissionRequest.PermissionResult.PERMANENTLY_DENIED
                        else PermissionRequest.PermissionResult.DENIED
                )
            }
    /**
     * Set before any launch and never cleared, so the dialog callback always answers the most
     * recent request.
     */
    private var pendingRequest: PermissionRequest? = null

    private fun executePermissionRequest(request: PermissionRequest) {
        val fResolver = fragment?.activity ?: return

        pendingRequest = request
        // Blank entries are dropped here, so they are never checked or sent to the dialog.
        val permissionsNotGranted = request.permissions
                .filter { !it.isBlank() }
                .filter { permission ->
                    ContextCompat.checkSelfPermission(fResolver, permission) != PackageManager.PERMISSION_GRANTED
                }
        // Permissions denied before for which Android would show a rationale.
        val permissionsTemporarilyDenied = permissionsNotGranted
                .filter { perm ->
                    ActivityCompat.shouldShowRequestPermissionRationale(fResolver, perm)
                }
        val permissionsPermanentlyDenied = permissionsNotGranted.filter { perm ->
            !ActivityCompat.shouldShowRequestPermissionRationale(fResolver, perm)
        }

        when {
            // Example: every permission already held gives GRANTED with no dialog.
            permissionsNotGranted.isEmpty() -> {
                request.result.invoke(PermissionRequest.PermissionResult.GRANTED)
            }
            permissionsTemporarilyDenied.isNotEmpty() && request.askPermissionRationale -> {
                request.result.invoke(PermissionRequest.PermissionResult.ASK_PERMISSION_RATIONALE)
            }
            // With askPermissionRationale set, any missing permission yields
            // ASK_PERMISSION_RATIONALE, so reaching the dialog takes a new request with the flag
            // false.
            request.askPermissionRationale -> {
                request.result.invoke(PermissionRequest.PermissionResult.ASK_PERMISSION_RATIONALE)
            }
            else -> {
                // Only the missing permissions are asked for; the answer arrives through the
                // launcher callback and pendingRequest.
                permissionLauncher?.launch(permissionsNotGranted.toTypedArray())
            }
        }
    }

    override fun dispose() = disposables.dispose()

    override fun isDisposed() = disposables.isDisposed

    override fun isPermissionGranted(permission: String): Boolean {
        val context = fragment?.activity?.applicationContext ?: return false
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Each call adds its subscription to disposables, so dispose ends all of them together.
     */
    override fun subscribePermissionRequest(viewRequest: ViewRequest<PermissionRequest>) {
        disposables.add(viewRequest.notifications
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe{ executePermissionRequest(it) })
    }


}

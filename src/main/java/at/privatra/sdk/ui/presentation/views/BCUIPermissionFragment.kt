/*
 * Passes permission and activity results to the permission service first. The Fragment's own
 * handling runs only when the service returns false.
 */
package at.privatra.sdk.ui.presentation.views

import android.content.Intent
import at.privatra.sdk.ui.presentation.viewservices.BCUIPermissionService

abstract class BCUIPermissionFragment : BCUIBaseFragment() {

  abstract val permissionService: BCUIPermissionService

  @Suppress("deprecation")
  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {
    if (!permissionService.onRequestPermissionsResult(this, requestCode, permissions, grantResults))
      super.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  @Suppress("deprecation")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // requireActivity throws IllegalStateException if the fragment is not attached to an activity.
    if (!permissionService.onActivityResult(requireActivity(), requestCode, resultCode, data))
      super.onActivityResult(requestCode, resultCode, data)
  }

}

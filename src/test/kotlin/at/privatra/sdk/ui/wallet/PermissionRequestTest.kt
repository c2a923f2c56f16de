package at.privatra.sdk.ui.wallet

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import at.privatra.sdk.ui.BCPermissionFragment
import at.privatra.sdk.ui.PermissionCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runtime permissions asked by the wallet screens, answered back through BCPermissionFragment. */
@RunWith(RobolectricTestRunner::class)
class PermissionRequestTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val fragment = BCPermissionFragment()
    private val answers = mutableListOf<String>()
    private val callback = object : PermissionCallback {
        override fun onGranted() { answers += "granted" }
        override fun onDenied() { answers += "denied" }
    }

    private fun request(settingsTitle: String?) = fragment.mPermissionManager.requestPermission(fragment,
        Manifest.permission.CAMERA, callback, null, null, settingsTitle, "Allow the camera in the settings")

    private fun systemAnswers(result: Int) {
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aDenialIsReportedAndAGrantedPermissionIsNotAskedForAgain() {
        activity.supportFragmentManager.beginTransaction().add(fragment, "permissions").commitNow()
        request(null)
        systemAnswers(PackageManager.PERMISSION_DENIED)
        assertEquals(listOf("denied"), answers)

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        request(null)
        assertEquals(listOf("denied", "granted"), answers)
    }

    @Test
    fun aDenialForGoodOffersTheSettingsAndCancellingThemReportsDenied() {
        activity.supportFragmentManager.beginTransaction().add(fragment, "permissions").commitNow()
        request("Camera is off")
        systemAnswers(PackageManager.PERMISSION_DENIED)
        assertEquals(emptyList<String>(), answers)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("denied"), answers)
    }
}

/*
 * Checks that a screen's PermissionService reports a granted permission at once and asks the
 * system for a missing one. The service is taken from Koin with the fragment as its parameter
 * before the fragment is added, and a ViewRequestImpl is subscribed to it. Two requests are raised
 * and the main looper is idled so both run.
 */
package at.privatra.sdk.ui.presentation.viewservices

import android.Manifest
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionServiceTest {

    @After
    fun stopSdk() = SdkStart.stop()

    @Test
    fun aGrantedPermissionIsReportedAndAMissingOneIsAskedFor() {
        SdkStart.start()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // a screen gets its permission service while it is being built, as the screens inject it
        val screen = Fragment()
        val permissions = KoinContext.getKoin().get<PermissionService> { parametersOf(screen) }
        activity.supportFragmentManager.beginTransaction().add(screen, "screen").commitNow()
        val requests = ViewRequestImpl<PermissionRequest>()
        permissions.subscribePermissionRequest(requests)
        val results = mutableListOf<PermissionRequest.PermissionResult>()

        // Only fine location is granted; the camera stays missing.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        requests.raise(PermissionRequest(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)) { results += it })
        requests.raise(PermissionRequest(arrayOf(Manifest.permission.CAMERA)) { results += it })
        shadowOf(Looper.getMainLooper()).idle()

        // Only the granted request got a result. The camera request waits for a system answer that
        // this test never gives.
        assertEquals(listOf(PermissionRequest.PermissionResult.GRANTED), results)
        assertTrue(permissions.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION))
        // The missing permission reached the activity's permission request, read back from its
        // shadow.
        assertEquals(listOf(Manifest.permission.CAMERA),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}

/*
 * Checks the shared BCUIPermissionService through Page, a minimal permission fragment whose only
 * override returns that instance. page() hosts the fragment without a view in a
 * BCSettingsActivity. requestPermission asks through that activity, and answer() plays the
 * system's reply through the activity's onRequestPermissionsResult. The handler then adds granted,
 * notGranted or denied to answers, in call order.
 */
package at.privatra.sdk.ui.presentation.viewservices

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import at.privatra.sdk.ui.presentation.views.BCUIPermissionFragment
import at.privatra.sdk.ui.presentation.viewservices.permission.BCUIPermissionResultHandler
import dk.oblarel.privatra.HostForTests
import dk.oblarel.privatra.ui.BCSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The presentation pages' permission flow: a page (a BCUIPermissionFragment) asks through the
 * shared BCUIPermissionService and hears granted or notGranted.
 */
@RunWith(RobolectricTestRunner::class)
class BCUIPermissionServiceTest {
    @Before
    fun freshStart() = HostForTests.freshStart()

    /**
     * the only member overridden is permissionService, which points at the shared instance.
     */
    class Page : BCUIPermissionFragment() {
        override val permissionService get() = BCUIPermissionService.instance
    }

    private val answers = mutableListOf<String>()
    /**
     * denied is recorded like the others, but no test here expects it.
     */
    private val handler = object : BCUIPermissionResultHandler {
        override fun granted() { answers += "granted" }
        override fun notGranted() { answers += "notGranted" }
        override fun denied() { answers += "denied" }
    }

    private fun page(): Pair<BCSettingsActivity, Page> {
        val activity = Robolectric.buildActivity(BCSettingsActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), BCSettingsActivity::class.java)).setup().get()
        val page = Page()
        // added without a container, so the fragment has no view; commitNow attaches it before any
        // request is made.
        activity.supportFragmentManager.beginTransaction().add(page, "page").commitNow()
        return activity to page
    }

    private fun BCSettingsActivity.answer(vararg result: Int) {
        // the activity's last request; its code and permissions are passed back so the service can
        // match the answer to its own request.
        val request = shadowOf(this).lastRequestedPermission
        // as the system's answer does, the activity's request ends (a request meanwhile is answered empty)
        ReflectionHelpers.setField(this, "mHasCurrentPermissionsRequest", false)
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, result)
        // drains the main looper so a handler call posted by the service has run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun askedThenGrantedOrDenied() {
        val (activity, page) = page()
        BCUIPermissionService.instance.requestPermission(page, Manifest.permission.ACCESS_FINE_LOCATION, handler)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // a denial is reported as notGranted, as the final list shows.
        activity.answer(PackageManager.PERMISSION_DENIED)

        BCUIPermissionService.instance.requestPermission(page, Manifest.permission.ACCESS_FINE_LOCATION, handler)
        activity.answer(PackageManager.PERMISSION_GRANTED)

        // an interrupted request is answered with no results: not a grant
        BCUIPermissionService.instance.requestPermission(page, Manifest.permission.ACCESS_FINE_LOCATION, handler)
        activity.answer()

        assertEquals(listOf("notGranted", "granted", "notGranted"), answers)
    }

    @Test
    fun alreadyGrantedIsAnsweredWithoutAsking() {
        val (activity, page) = page()
        // granted before asking, so the service answers granted synchronously and the activity
        // records no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        BCUIPermissionService.instance.requestPermission(page, Manifest.permission.ACCESS_FINE_LOCATION, handler)
        assertEquals(listOf("granted"), answers)
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun answersToOtherRequestsAreLeftToOthers() {
        val (_, page) = page()
        // request code 7 is not matched to any request made by the service here, so the call
        // returns false and calls none of the handler's methods.
        assertFalse(BCUIPermissionService.instance.onRequestPermissionsResult(page, 7,
            arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED)))
        assertEquals(emptyList<String>(), answers)
    }
}

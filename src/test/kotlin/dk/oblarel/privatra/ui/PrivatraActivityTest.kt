/*
 * Checks that the app's deep link resolves to PrivatraActivity, and that starting the activity
 * with that link stores the link as BCSession's urlScheme and puts a BCUIMainFragment into the
 * fragment container.
 */
package dk.oblarel.privatra.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import at.privatra.sdk.ui.presentation.views.main.BCUIMainFragment
import dk.oblarel.privatra.HostForTests
import dk.oblarel.privatra.R
import dk.oblarel.privatra.data.BCSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivatraActivityTest {

    /**
     * JUnit calls this before each test, so every test in this class starts after
     * HostForTests.freshStart has run.
     */
    @Before
    fun freshStart() = HostForTests.freshStart()

    @Test
    fun theAppsDeepLinkOpensTheSdkScreenWithTheLinkHandedToTheSession() {
        val app = RuntimeEnvironment.getApplication()
        val link = Uri.parse("bluecodesampleapp://retailer?retailerId=4711")
        val intent = Intent(Intent.ACTION_VIEW, link).setPackage(app.packageName)
        // Resolving through the package manager checks the manifest's intent filter. The VIEW
        // intent for this link, limited to the app's package, must land on PrivatraActivity, and
        // the !! fails the test if nothing resolves it.
        assertEquals(PrivatraActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)

        val activity = Robolectric.buildActivity(PrivatraActivity::class.java, intent).setup().get()
        // Idling the main looper runs the work posted during setup, such as fragment transactions,
        // before the session and the container are checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(link.toString(), BCSession.getInstance(activity).urlScheme)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is BCUIMainFragment)
    }
}

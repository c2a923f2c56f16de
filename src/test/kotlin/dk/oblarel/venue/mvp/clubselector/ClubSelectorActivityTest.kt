/*
 * Robolectric tests of the club selector against a VenueServer that is started with one user
 * before each test and closed after it. launch builds the activity from the package's launch
 * intent, and waitFor polls a condition while running the main looper. The tests cover four cases:
 * a two-club grid whose taps route by token validity, a single club routed without the grid, no
 * clubs ending in an empty grid, and ClubConfigurationService's lookup of a stored selection.
 */
package dk.oblarel.venue.mvp.clubselector

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import dk.oblarel.venue.R
import dk.oblarel.venue.handlers.TokenHandler
import dk.oblarel.venue.models.venueapi.Token
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration
import dk.oblarel.venue.mvp.views.activities.LoginActivity
import dk.oblarel.venue.mvp.views.activities.MainActivity
import dk.oblarel.venue.services.configuration.ClubConfigurationService
import dk.oblarel.venue.services.webcontent.WebContentService
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.venue.VenueServer

@RunWith(RobolectricTestRunner::class)
class ClubSelectorActivityTest {
    private lateinit var server: VenueServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = VenueServer().start()
        server.addUser("fan@example.org", "goal")
        // the manifest's providers are Android's to start; Robolectric leaves that to the test
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun stopServer() = server.close()

    private fun launch(extras: Map<String, String> = emptyMap()): ActivityController<ClubSelectorActivity> {
        // The tests use the manifest's launch intent and assert its target, so they fail if the
        // selector stops being the launcher activity. Extras are added as strings before setup()
        // takes the activity to the resumed state.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ClubSelectorActivity::class.java.name, launcher.component!!.className)
        extras.forEach { (k, v) -> launcher.putExtra(k, v) }
        return Robolectric.buildActivity(ClubSelectorActivity::class.java, launcher).setup()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Work queued on the main thread runs only when the test idles the looper. Each pass
        // therefore idles it and sleeps 10 ms, and after 10 000 ms the assertion fails and names
        // what was awaited.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Peeks without removing the intent, so a later nextStartedActivity still returns the same
     * one.
     */
    private fun nextStarted(activity: Activity): Intent? = shadowOf(activity).peekNextStartedActivity()

    @Test
    fun twoClubsShowTheGridAndATapRoutesByTheTokensValidity() {
        server.addClub("1", "Nord")
        server.addClub("2", "Syd")
        TokenHandler.instance(app).setJwtToken(Token(server.login("fan@example.org", "goal")))

        val selector = launch().get()
        val grid = selector.findViewById<RecyclerView>(R.id.activity_club_selector_recyclerview)
        // Both the item count and the laid-out children are awaited, because the tap below needs
        // child view 1 to exist.
        waitFor("the grid") { grid.adapter?.itemCount == 2 && grid.childCount == 2 }
        assertEquals(View.VISIBLE, selector.findViewById<View>(R.id.activity_club_selector_title).visibility)

        // Child 1 is Syd with id 2. With a token issued by the server, the tap is expected to
        // start MainActivity, store club 2 and load Syd's terms.
        grid.getChildAt(1).performClick()
        waitFor("the main screen") { nextStarted(selector) != null }
        val main = shadowOf(selector).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("TOKEN", main.getStringExtra("LOGIN_TYPE"))
        assertEquals("2", ClubConfigurationService.getSelectedClub(app)!!.venueId)
        assertEquals("Terms of Syd", WebContentService.getWebContent(app).terms!!.content)
        assertFalse(selector.isFinishing)

        // A token the server did not issue sends the same kind of tap to LoginActivity instead.
        TokenHandler.instance(app).setJwtToken(Token("forged"))
        grid.getChildAt(0).performClick()
        waitFor("the login screen") { nextStarted(selector) != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(selector).nextStartedActivity.component!!.className)
    }

    @Test
    fun aSingleClubIsSelectedWithoutTheGridAndTheSelectorFinishes() {
        server.addClub("7", "Eneste")
        // The title is expected to pass through to the login screen, while the blank body must not
        // turn up as NOTIFICATION_MESSAGE.
        val extras = mapOf("NOTIFICATION_TITLE" to "Kampstart", "NOTIFICATION_BODY" to " ")

        val selector = launch(extras).get()
        // No tap is made: with one club the selector routes to LoginActivity by itself and
        // finishes.
        waitFor("routing") { nextStarted(selector) != null }

        val login = shadowOf(selector).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("Kampstart", login.getStringExtra("NOTIFICATION_TITLE"))
        assertNull(login.getStringExtra("NOTIFICATION_MESSAGE"))
        assertTrue(selector.isFinishing)
        assertEquals(0, selector.findViewById<RecyclerView>(R.id.activity_club_selector_recyclerview).childCount)
    }

    @Test
    fun noClubsEndTheLoadWithAnEmptyGrid() {
        val selector = launch().get()
        waitFor("the load to end") {
            // With no clubs nothing is started, so the end of the load is read from the progress
            // bar becoming GONE.
            selector.findViewById<View>(R.id.activity_club_selector_loading_progressbar).visibility == View.GONE
        }
        assertEquals(0, selector.findViewById<RecyclerView>(R.id.activity_club_selector_recyclerview).adapter?.itemCount)
        assertNull(nextStarted(selector))
    }

    @Test
    fun storedSelectionIsFoundAmongSeveralClubsAndAnUnknownOneIsNone() {
        // Uses ClubConfigurationService alone, without the server. Storing two configurations
        // selects none, and selecting 2 makes the lookup return Syd. Once the stored list holds
        // only Nord, Nord is returned although 2 was selected.
        val clubs = listOf(ClubConfiguration("1", "Nord", null), ClubConfiguration("2", "Syd", null))
        ClubConfigurationService.setConfigurations(app, clubs)
        assertNull(ClubConfigurationService.getSelectedClub(app))

        ClubConfigurationService.setSelectedClub(app, "2")
        assertEquals(clubs[1], ClubConfigurationService.getSelectedClub(app))

        ClubConfigurationService.setConfigurations(app, clubs.take(1))
        assertEquals(clubs[0], ClubConfigurationService.getSelectedClub(app))
    }
}

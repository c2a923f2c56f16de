/*
 * Shared steps for the venue app's Robolectric tests. open seeds the venue server with a user and
 * club "1", stores a login token, then starts the launcher activity and follows the intent it
 * fires into MainActivity. waitFor pumps the main looper until a condition holds or 15 s pass.
 * texts collects visible text, pull triggers a pull-to-refresh, and iso builds timestamps for
 * server data.
 */
package dk.oblarel.venue

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.PicassoProvider
import dk.oblarel.venue.handlers.TokenHandler
import dk.oblarel.venue.models.venueapi.Token
import dk.oblarel.venue.mvp.clubselector.ClubSelectorActivity
import dk.oblarel.venue.mvp.views.activities.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.venue.VenueServer

/**
 * Test steps shared by the main screen's jobs: club "1" of the venue server replacement with the given tabs, the
 * user signed in, the app started from the launcher through the club selector into MainActivity.
 */
object MainScreen {
    /**
     * The single user's email. open registers it with the password "goal" and logs in with the
     * same pair.
     */
    const val EMAIL = "fan@example.org"

    /**
     * Each array in tabs configures one tab, for example arrayOf("HOME", "Hjem").
     */
    fun open(server: VenueServer, displayRelativeToGamestart: Int?, vararg tabs: Array<String>): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        server.addUser(EMAIL, "goal")
        server.addClub("1", "Nord")
        server.configureClub("1", "#1565C0", 30, displayRelativeToGamestart, *tabs)
        // Storing the JWT before any activity starts means the app launches already signed in.
        TokenHandler.instance(app).setJwtToken(Token(server.login(EMAIL, "goal")))
        // Picasso sets itself up in its content provider, which the test creates by hand before
        // any screen loads images.
        Robolectric.setupContentProvider(PicassoProvider::class.java)

        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val selector = Robolectric.buildActivity(ClubSelectorActivity::class.java, launcher).setup().get()
        // Waits until the selector has started another activity. peek leaves the intent queued, so
        // nextStartedActivity takes it next.
        waitFor("the main screen") { shadowOf(selector).peekNextStartedActivity() != null }
        val intent = shadowOf(selector).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        // A wall-clock deadline of 15 s. Each round idles the main looper so posted work runs,
        // then sleeps 10 ms so other threads can progress.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            // Fails with the given description once the deadline has passed, rather than looping
            // for ever.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The texts shown under view. */
    fun texts(view: View): List<String> = when {
        // A hidden view and everything under it give no text.
        !view.isShown -> emptyList()
        // Null and blank texts are left out.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: MainActivity) = texts(activity.window.decorView)

    /** The user's pull on the list: what SwipeRefreshLayout calls when it is pulled down. */
    fun pull(layout: SwipeRefreshLayout) {
        // The refresh listener is private in SwipeRefreshLayout and is read through reflection
        // from mListener. isRefreshing is set first, matching the layout's state when a real pull
        // calls the listener.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        layout.isRefreshing = true
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    fun iso(millisFromNow: Long): String {
        // With the zone set to UTC, the XXX offset prints as Z. For example, iso(-600_000) is the
        // instant ten minutes ago.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(System.currentTimeMillis() + millisFromNow))
    }
}

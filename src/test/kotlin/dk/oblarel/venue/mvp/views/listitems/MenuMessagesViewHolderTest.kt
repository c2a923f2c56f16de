/*
 * A Robolectric test of MenuMessagesViewHolder on the messages layout, which is set as the content
 * of a MainActivity opened with a home tab. Two push messages are stored on the server, one a day
 * old and one 120 days old. A pull must list only the first, so the fetch reaches back about three
 * months. A tap opens its details, hides the list and marks the message read, and back shows the
 * list again.
 */
package dk.oblarel.venue.mvp.views.listitems

import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dk.oblarel.venue.MainScreen
import dk.oblarel.venue.MainScreen.pull
import dk.oblarel.venue.MainScreen.texts
import dk.oblarel.venue.MainScreen.waitFor
import dk.oblarel.venue.R
import dk.oblarel.venue.handlers.MessagesHandler
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.venue.VenueServer

@RunWith(RobolectricTestRunner::class)
class MenuMessagesViewHolderTest {

    @Test
    fun aPullFetchesTheLastThreeMonthsAndATapOpensTheMessageAndMarksItRead() {
        VenueServer().start().use { server ->
            val day = 86_400_000L
            // The server's push messages are given dates in this local-time pattern.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            server.addPushMessage("1", "Kampstart", "Dørene åbner 17:00", format.format(Date(System.currentTimeMillis() - day)))
            server.addPushMessage("1", "Sidste sæson", "Tak for i år", format.format(Date(System.currentTimeMillis() - 120 * day)))
            val main = MainScreen.open(server, null, arrayOf("HOME", "Hjem"))
            // nothing in the program opens the messages view yet: it is shown here as its own screen
            val view = LayoutInflater.from(main).inflate(R.layout.view_menu_messages, null)
            main.setContentView(view)
            val messages = MessagesHandler.getInstance(main).messages
            // The holder is built for its effect on the view, and its reference is not kept.
            MenuMessagesViewHolder(view, messages, null)

            val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
            pull(swipe)
            // The indicator is on right after the pull and must turn off once the fetched message
            // is listed.
            assertTrue(swipe.isRefreshing)
            waitFor("the fetched message in the list") { "Kampstart" in texts(view) }
            assertFalse(swipe.isRefreshing)
            assertFalse("Sidste sæson" in texts(view))

            view.findViewById<RecyclerView>(R.id.list).getChildAt(0).performClick()
            waitFor("the details") { view.findViewById<View>(R.id.layoutMessageDetails).visibility == View.VISIBLE }
            assertTrue(texts(view).containsAll(listOf("Kampstart", "Dørene åbner 17:00")))
            assertEquals(View.GONE, view.findViewById<View>(R.id.layoutMessageList).visibility)
            // Read state is checked on the same messages list that was passed to the holder.
            assertTrue(messages.messages[0].read)

            view.findViewById<View>(R.id.backImageView).performClick()
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.layoutMessageList).visibility)
        }
    }
}

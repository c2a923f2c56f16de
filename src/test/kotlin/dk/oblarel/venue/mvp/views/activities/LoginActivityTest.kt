/*
 * A single Robolectric test of the login screen against a VenueServer that use closes at the end.
 * A wrong password must show the error view and start nothing. The right password must finish the
 * activity and start MainActivity with LOGIN_TYPE TOKEN and the notification title passed on. It
 * must also leave a token in TokenHandler that the server accepts.
 */
package dk.oblarel.venue.mvp.views.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import dk.oblarel.venue.R
import dk.oblarel.venue.handlers.TokenHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.venue.VenueServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun aWrongPasswordShowsTheErrorAndTheRightOneStoresTheTokenAndOpensMain() {
        VenueServer().start().use { server ->
            server.addUser("fan@example.org", "goal")
            val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)
                .putExtra("NOTIFICATION_TITLE", "Kampstart")
            val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
            val error = login.findViewById<View>(R.id.activity_login_error)

            // Fills in the same email on each call, clicks, then idles the main looper every 10 ms
            // until done holds, failing after 10 s.
            fun submit(password: String, done: () -> Boolean) {
                login.findViewById<EditText>(R.id.activity_login_email).setText("fan@example.org")
                login.findViewById<EditText>(R.id.activity_login_password).setText(password)
                login.findViewById<View>(R.id.activity_login_button).performClick()
                val end = System.currentTimeMillis() + 10_000
                while (!done()) {
                    assertTrue(System.currentTimeMillis() < end)
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(10)
                }
            }

            submit("offside") { error.visibility == View.VISIBLE }
            assertNull(shadowOf(login).peekNextStartedActivity())

            // Finishing is the signal for the second attempt, because the error view is already
            // visible from the first.
            submit("goal") { login.isFinishing }
            val main = shadowOf(login).nextStartedActivity
            assertEquals(MainActivity::class.java.name, main.component!!.className)
            assertEquals("TOKEN", main.getStringExtra("LOGIN_TYPE"))
            assertEquals("Kampstart", main.getStringExtra("NOTIFICATION_TITLE"))
            assertTrue(server.validates(TokenHandler.instance(login).getJwtToken()!!.token))
        }
    }
}

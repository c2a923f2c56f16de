/*
 * Robolectric tests of BCSettingsActivity, each starting from HostForTests.freshStart. They check
 * that the switches write to BCSession and that the terms row starts BCWebViewActivity. They also
 * cover the PIN change, both against a TokenServer stub and on an unregistered SDK, and the reset
 * that wipes the session and closes the screen. Helpers launch the activity, click a row, and read
 * the newest AlertDialog after draining the main looper. The PIN test polls with a deadline,
 * because the token SDK answers asynchronously.
 */
package dk.oblarel.privatra.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import dk.oblarel.privatra.R
import dk.oblarel.privatra.HostForTests
import dk.oblarel.privatra.data.BCSession
import dk.oblarel.privatra.data.BCTokenSDKHandler
import dk.oblarel.privatra.data.BCTokenSDKHandlerCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.token.TokenServer

@RunWith(RobolectricTestRunner::class)
class BCSettingsActivityTest {
    @Before
    fun freshStart() = HostForTests.freshStart()

    /**
     * Getters rather than stored values: each access resolves the current application and session,
     * which freshStart replaces before every test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val session get() = BCSession.getInstance(app)

    /**
     * setup() drives the activity through create, start and resume, so its views exist when the
     * test clicks them.
     */
    private fun launch(): BCSettingsActivity =
        Robolectric.buildActivity(BCSettingsActivity::class.java, Intent(app, BCSettingsActivity::class.java)).setup().get()

    /**
     * Each settings row is a container view. The switch is found inside it by the shared id
     * cell_switch_value, so one helper serves the sound, vibration and fingerprint rows.
     */
    private fun BCSettingsActivity.toggle(cell: Int) =
        findViewById<android.view.View>(cell).findViewById<SwitchCompat>(R.id.cell_switch_value).performClick()

    private fun latestAlert(): AlertDialog {
        // Without idling first, a dialog posted to the main looper would not be shown yet. The
        // latest dialog could then be an older one or null, and the cast would throw.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun switchesChangeTheSessionSettings() {
        // The start values make every toggle a known flip: sound goes from true to false,
        // vibration from false to true, fingerprint from true to false. The assertions below
        // expect exactly these results.
        session.setSoundEnabled(true)
        session.setVibrationEnabled(false)
        session.setFingerprintEnabled(true)
        val activity = launch()

        activity.toggle(R.id.settings_sound)
        activity.toggle(R.id.settings_vibration)
        activity.toggle(R.id.settings_fingerprint)

        assertFalse(session.isSoundEnabled)
        assertTrue(session.isVibrationEnabled)
        assertFalse(session.isFingerprintEnabled)
    }

    @Test
    fun termsOpenInTheHostsWebView() {
        val activity = launch()
        activity.findViewById<android.view.View>(R.id.settings_terms).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // nextStartedActivity takes the oldest recorded intent. If nothing was started it returns
        // null, and the !! below fails the test.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BCWebViewActivity::class.java.name, started.component!!.className)
        assertTrue(started.getStringExtra(BCWebViewActivity.EXTRA_URL)!!.startsWith("https://"))
        assertEquals(activity.getString(R.string.settings_terms), started.getStringExtra(BCWebViewActivity.EXTRA_TOOLBAR_TITLE))
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is real time, not looper time, because the SDK and the server stub reply
        // off the main thread. Each round drains the main looper, then sleeps 10 ms before
        // checking again.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Opens the change-PIN dialog, fills in the old and new PIN and confirms. The outcome appears
     * later as another dialog, which the callers wait for or read.
     */
    private fun BCSettingsActivity.changePin(old: String, new: String) {
        findViewById<android.view.View>(R.id.settings_change_pin).performClick()
        val pinDialog = latestAlert()
        pinDialog.findViewById<EditText>(R.id.change_pin_old)!!.setText(old)
        pinDialog.findViewById<EditText>(R.id.change_pin_new)!!.setText(new)
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun changingThePinAtTheTokenServer() {
        // use closes the server stub when the block ends, even if an assertion inside fails.
        TokenServer().start().use { server ->
            server.verifySdkHost(BCTokenSDKHandler.SDK_HOST)
            var registered: Boolean? = null
            // Registers the SDK with PIN 1234 before the activity opens, so the old PIN entered
            // below matches the registered one.
            BCTokenSDKHandler.getInstance().setupSDK("1234".toByteArray(), object : BCTokenSDKHandlerCallback<Boolean> {
                override fun onResult(result: Boolean?) { registered = result }
                // Any error the SDK reports during registration fails the test through the thrown
                // AssertionError.
                override fun onError(exception: BCTokenException) = throw AssertionError(exception)
            })
            waitFor("registration") { registered == true }

            val activity = launch()
            activity.changePin("1234", "5678")
            val done = activity.getString(R.string.settings_change_pin_done)
            // Success is recognised only by the latest dialog's message equalling the done string.
            // The as? cast keeps polling while no AlertDialog is showing.
            waitFor("PIN changed") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString() == done }

            // the SDK outlives the test: locked, it leaves the server's push channel
            BCTokenSDKHandler.getInstance().lock()
            // A null webSocketManager also ends the wait, since only a connected value of true
            // keeps the loop running.
            waitFor("channel left") { BCTokenManager.Instance.instance.webSocketManager?.isConnected != true }
        }
    }

    @Test
    fun changingThePinOfAnUnregisteredSdkShowsTheTokenSdksError() {
        // This test registers nothing with the token SDK, so the PIN change is rejected and the
        // settings error dialog appears.
        val activity = launch()
        activity.changePin("1234", "5678")

        val error = latestAlert()
        assertTrue(error.isShowing)
        // The title is the app's own error string. The message is only checked for being
        // non-empty, because its text comes from the token SDK.
        assertEquals(activity.getString(R.string.settings_error), error.text(androidx.appcompat.R.id.alertTitle))
        assertTrue(error.text(android.R.id.message).isNotEmpty())
    }

    @Test
    fun resetWipesTheSdkAndTheSessionAndLeaves() {
        // offline the token SDK resets its local data at once and reports through the Application's callback
        // (the SDK is process-wide: it keeps the context it was started with)
        val sdkContext = BCTokenManager.Instance.instance.context!!
        // Removes the active network from the connectivity service of the SDK's own context, which
        // is the one the SDK consults.
        val connectivity = sdkContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Sound is set away from its default, so the final assertion shows the reset really
        // restored the session.
        session.setSoundEnabled(false)
        val activity = launch()

        activity.findViewById<android.view.View>(R.id.settings_reset).performClick()
        // Confirms the reset question with its positive button.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        assertTrue(session.isSoundEnabled)
    }
}

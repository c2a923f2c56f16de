/*
 * Robolectric tests of BCWebViewActivity. They cover loading the EXTRA_URL page, the alert and
 * finish when no URL is given, the link rules of its WebViewClient, the close call on the
 * JavaScript bridge registered as privatra, and how its WebChromeClient answers page location
 * prompts. Each test launches the activity through setup() and idles the main looper. The WebView
 * and the activity are then inspected through Robolectric shadows.
 */
package dk.oblarel.privatra.ui

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import dk.oblarel.privatra.R
import dk.oblarel.privatra.HostForTests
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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BCWebViewActivityTest {
    @Before
    fun freshStart() = HostForTests.freshStart()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A null url leaves EXTRA_URL out of the intent altogether, which is the case the missing-URL
     * test relies on.
     */
    private fun launch(url: String?): BCWebViewActivity {
        val intent = Intent(app, BCWebViewActivity::class.java).putExtra(BCWebViewActivity.EXTRA_TOOLBAR_TITLE, "Terms")
        url?.let { intent.putExtra(BCWebViewActivity.EXTRA_URL, it) }
        val activity = Robolectric.buildActivity(BCWebViewActivity::class.java, intent).setup().get()
        // Runs main-looper tasks scheduled up to 300 ms ahead, so work the activity posts after
        // setup is done before the test looks at the WebView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return activity
    }

    private val BCWebViewActivity.webView get() = findViewById<WebView>(R.id.webview)

    private fun latestAlert(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun showsTheGivenUrl() {
        val activity = launch("https://www.example/terms")
        assertEquals("https://www.example/terms", shadowOf(activity.webView).lastLoadedUrl)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun withoutAUrlItExplainsAndCloses() {
        val activity = launch(null)
        // A null last loaded URL shows the WebView was never asked to load anything.
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
        // Pressing the explanatory alert's positive button is what leads the activity to finish.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageLinksFollowThePwaUrlRules() {
        val activity = launch("https://www.example/terms")
        val client = shadowOf(activity.webView).webViewClient
        // Calls the client directly. A result of true means the activity handled the link itself;
        // false means the WebView loads it in the page.
        fun open(url: String) = client.shouldOverrideUrlLoading(activity.webView, url)
        fun started() = shadowOf(activity).nextStartedActivity

        // mailto links are handed on as ACTION_VIEW with the data unchanged.
        assertTrue(open("mailto:fan@example.org"))
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("mailto:fan@example.org", it.dataString) }
        // tel links become ACTION_DIAL, with the number kept as data.
        assertTrue(open("tel:+4512345678"))
        started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+4512345678", it.dataString) }

        // external links leave the app as https when a browser is there
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("org.example.browser", "Browser"))
        // Adds an activity that accepts https VIEW intents, so the rewritten external link
        // resolves to a handler.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            ComponentName("org.example.browser", "Browser"),
            android.content.IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        assertTrue(open("externalbrowser://www.example/shop"))
        assertEquals("https://www.example/shop", started().dataString)

        // https stays in the page, plain http is refused
        assertFalse(open("https://www.example/next"))
        // No intent was started, because returning false left the https link to the WebView.
        assertNull(started())
        // A plain http link is consumed and answered with an alert that carries the no-network
        // dialog title.
        assertTrue(open("http://www.example/plain"))
        assertEquals(activity.getString(R.string.dialog_no_network_title),
            latestAlert().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())

        assertTrue(open("privatra://closewebview"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theJsBridgeClosesThePage() {
        val activity = launch("https://www.example/terms")
        val bridge = shadowOf(activity.webView).getJavascriptInterface("privatra")
        // Finds the bridge method by name and makes it accessible, then invokes it the way page
        // script would.
        bridge.javaClass.getDeclaredMethod("native_bc_close_webview").apply { isAccessible = true }.invoke(bridge)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageLocationAsksForThePermission() {
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Both providers are enabled, so location counts as switched on for the first two prompts.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val activity = launch("https://www.example/map")
        val answers = mutableListOf<Boolean>()
        // Collects each allow answer in order, for the single comparison at the end.
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answers += allow }
        val chrome = shadowOf(activity.webView).webChromeClient

        // asked and denied
        chrome.onGeolocationPermissionsShowPrompt("https://www.example", callback)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Feeds a denial back as the permission result, so the pending prompt is answered false.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        // already granted: answered at once
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Now that the permission is granted, the prompt is answered true with no new request.
        chrome.onGeolocationPermissionsShowPrompt("https://www.example", callback)
        // location switched off: refused without asking
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Turning off GPS alone, with the network provider still on, is enough for a refusal.
        chrome.onGeolocationPermissionsShowPrompt("https://www.example", callback)

        assertEquals(listOf(false, true, false), answers)
    }
}

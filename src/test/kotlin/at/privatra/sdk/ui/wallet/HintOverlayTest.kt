package at.privatra.sdk.ui.wallet

import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import at.privatra.sdk.ui.BCFragmentDialogOverlay
import at.privatra.sdk.ui.HintOverlayPreferences
import at.privatra.sdk.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The first-run hint overlay of the wallet. */
@RunWith(RobolectricTestRunner::class)
class HintOverlayTest {

    @Test
    fun theHintIsShownOnceAndATapClosesIt() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        assertTrue(HintOverlayPreferences.getInstance(activity).shouldShow())
        assertFalse(HintOverlayPreferences.getInstance(activity).shouldShow())

        BCFragmentDialogOverlay.getInstance(Rect(0, 100, 400, 900))
            .show(activity.supportFragmentManager, "privatra_sdk_ui_dialog_overlay")
        shadowOf(Looper.getMainLooper()).idle()
        val overlay = activity.supportFragmentManager.findFragmentByTag("privatra_sdk_ui_dialog_overlay") as BCFragmentDialogOverlay
        val view = overlay.requireView()
        assertEquals("Show this code at the checkout, or tap the scanner to pay by QR code.",
            view.findViewById<TextView>(R.id.privatra_sdk_ui_dialog_overlay_hint).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.privatra_sdk_ui_dialog_overlay_arrow_left).visibility)

        view.findViewById<View>(R.id.privatra_sdk_ui_dialog_overlay_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("privatra_sdk_ui_dialog_overlay"))
    }
}

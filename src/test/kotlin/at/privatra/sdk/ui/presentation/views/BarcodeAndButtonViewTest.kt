/*
 * Renders two SDK views in a Robolectric activity: a barcode view fed a view model, and a dialog
 * button made from an action model. The barcode view is given a size of 600 by 400 before its
 * model is set. The looper is then advanced by 500 ms so drawing and delayed work have run. Taps
 * on the barcode view toggle between the logo and the text layout. The button is created in a
 * Material theme and checked for its title and its action.
 */
package at.privatra.sdk.ui.presentation.views

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.presentation.views.barcode.BarcodeView
import at.privatra.sdk.ui.presentation.views.barcode.BarcodeViewModel
import at.privatra.sdk.ui.presentation.views.button.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BarcodeAndButtonViewTest {

    @After
    fun stopSdk() = SdkStart.stop()

    /**
     * idleFor advances the main looper's clock, so posts delayed by up to 500 ms also run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    @Test
    fun theBarcodeIsDrawnAndATapTogglesBetweenLogoAndReadableCode() {
        SdkStart.start()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val view = BarcodeView(activity)
        // explicit layout params of 600 by 400 give the view a size to draw into.
        activity.setContentView(view, ViewGroup.LayoutParams(600, 400))
        view.viewModel = BarcodeViewModel("98765432101234", "4321", null, true)
        idle()
        val code = view.findViewById<ImageView>(R.id.barcode).drawable as BitmapDrawable
        // a positive width shows that a bitmap was generated; its content is not compared.
        assertTrue(code.bitmap.width > 0)
        val logo = view.findViewById<View>(R.id.privatraLogo)
        val text = view.findViewById<LinearLayout>(R.id.textLayout)

        // the first tap shows the text layout and hides the logo; the second tap reverses this.
        view.performClick()
        idle()
        assertEquals(View.VISIBLE, text.visibility)
        assertEquals(View.GONE, logo.visibility)
        // the short code, as people read it
        assertEquals("4321", view.findViewById<TextView>(R.id.barcodeText).text.toString())

        view.performClick()
        idle()
        assertEquals(View.GONE, text.visibility)
        assertEquals(View.VISIBLE, logo.visibility)
    }

    @Test
    fun aDialogButtonRunsItsAction() {
        // this test does not start the SDK; the button is built only from the activity and the
        // model.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // a host in a Material theme (Material buttons ask for one)
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val ran = mutableListOf<String>()
        val retry = BCUiDialogModel.ActionModel("Retry", BCUiDialogModel.ActionModel.Type.PRIMARY).apply { action = { ran += "retry" } }
        val button = Button.createInstance(activity, retry)
        activity.setContentView(LinearLayout(activity).apply { addView(button) })
        idle()
        assertEquals("Retry", button.text.toString())
        // ran is checked with no idle in between, so the click must run the action synchronously.
        button.performClick()
        assertEquals(listOf("retry"), ran)
    }
}

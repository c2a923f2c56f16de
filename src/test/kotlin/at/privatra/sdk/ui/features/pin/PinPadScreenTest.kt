/*
 * Drives the PIN pad view, with its setup and verify view models, by clicking its digit buttons. A
 * setup pad asks for the PIN twice, marks the typed digits in its bubble row, and starts over
 * after a mismatch. A verify pad hands on an entry as soon as the configured length is reached.
 * The IO scheduler is swapped for a trampoline before each test and reset after it. The main
 * looper is drained after each batch of clicks, so the title and bubbles are current when
 * asserted.
 */
package at.privatra.sdk.ui.features.pin

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.Pin4
import at.privatra.sdk.ui.business.models.PinViewConfig
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PinPadScreenTest {

    @Before
    fun inOrder() {
        // the pad's relays are followed on the IO scheduler; here they run in the order they come
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun stop() {
        // Undoes the scheduler swap before stopping the SDK, so later test classes get the normal
        // IO scheduler.
        RxJavaPlugins.reset()
        SdkStart.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The theme is set before the view is created, since the view is inflated with the activity as
     * its context.
     */
    private fun show(model: PinViewModel): PinView {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // the digit buttons are Material buttons
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val view = PinView(activity)
        activity.setContentView(view)
        view.viewModel = model
        idle()
        return view
    }

    /**
     * Maps each character to its button by subtracting '0', so '7' clicks R.id.button7. A
     * non-digit would index out of range.
     */
    private fun type(view: PinView, digits: String) {
        val ids = listOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9)
        digits.forEach { view.findViewById<View>(ids[it - '0']).performClick() }
        idle()
    }

    private fun title(view: PinView) = view.findViewById<TextView>(R.id.title).text.toString()

    @Test
    fun aNewPinIsTypedTwiceAndADifferentRepeatStartsOver() {
        SdkStart.start()
        val model = PinSetupViewModel(isSetupFlow = true, transparent = false)
        val created = mutableListOf<String>()
        model.onPinEntered = { created += String(it) }
        val view = show(model)
        val bubbles = view.findViewById<LinearLayout>(R.id.layoutBubbles)
        assertEquals("Create your PIN", title(view))

        type(view, "12")
        assertEquals(listOf(true, true, false, false), (0 until bubbles.childCount).map { bubbles.getChildAt(it).isSelected })
        // Clear removes one digit, so 12 becomes 1. With 234 added, the first entry is 1234, which
        // is why the pad now asks for the repeat and why 1239 does not match.
        view.findViewById<View>(R.id.buttonClear).performClick()
        type(view, "234")
        assertEquals("Repeat your PIN", title(view))
        type(view, "1239")
        assertEquals("The PINs do not match", title(view))
        // after a second the pad asks for a new PIN
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // The looper clock and real time are both moved past the second, so the reset is reached
        // whichever clock the delay follows.
        Thread.sleep(1500)
        // Checked on the model, as the resource id of the create prompt.
        assertEquals(R.string.bcui_pin_create, model.title.value)

        // 4321 is typed twice, once as the new PIN and once as its repeat. onPinEntered receives
        // it only once, after the match.
        type(view, "4321")
        type(view, "4321")
        assertEquals(listOf("4321"), created)
    }

    @Test
    fun aVerifyPadHandsOnEachEntryOfThePinsLength() {
        SdkStart.start()
        // Pin4 sets a four-digit length, and with biometrics off only the pad is used.
        val model = PinVerifyViewModel(PinViewConfig(Pin4, useBiometrics = false, numberOfMaxUnlockAttempts = 3), false)
        val entered = mutableListOf<String>()
        model.onPinEntered = { entered += String(it) }
        val view = show(model)
        assertEquals("Enter your PIN", title(view))

        type(view, "98765")
        // a fifth digit does not fit a four-digit PIN
        assertEquals(listOf("9876"), entered)
    }
}

/*
 * Checks the SDK's bottom sheet fragment under Robolectric. The sheet opens on a plain activity,
 * stacks the screens pushed onto it, goes back, and reports its closing on the notification
 * repository's bottom sheet event stream. The SDK is started inside the test and stopped after it.
 * The main looper is drained after every sheet call, so fragment transactions and toolbar updates
 * have run before anything is asserted.
 */
package at.privatra.sdk.ui.features.bottomsheet

import android.os.Looper
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.injection.KoinContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BottomSheetTest {

    /**
     * JUnit runs this after each test, also after a failed one, so the SDK started inside the test
     * does not carry over to the next.
     */
    @After
    fun stopSdk() = SdkStart.stop()

    /**
     * These are two distinct empty fragment classes. The sheet decides by class whether a screen
     * is already on its stack, so these two stand for screens of different kinds.
     */
    class Page : Fragment()
    class Subpage : Fragment()

    /**
     * Runs every due main-looper task, which is where the sheet's fragment transactions are
     * posted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Opens a sheet at 80 percent height titled Help. The same tag goes into the model and into
     * the fragment manager, and the tag in the model is the one the close event must carry.
     */
    private fun open(activity: FragmentActivity, tag: String): BottomSheetFragment {
        val sheet = BottomSheetFragment.createInstance(BottomSheetModel(heightInPercent = 80, title = "Help", tag = tag))
        sheet.show(activity.supportFragmentManager, tag)
        idle()
        return sheet
    }

    @Test
    fun theSheetStacksItsScreensGoesBackAndTellsWhichSheetClosed() {
        SdkStart.start()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Subscribed before the sheet opens, so no close event can be missed.
        val closed = KoinContext.getKoin().get<NotificationRepository>().bottomSheetViewEvent.test()
        val sheet = open(activity, "help")
        val toolbar = sheet.requireView().findViewById<Toolbar>(R.id.toolbar)

        sheet.showFragment("Privacy", Page())
        idle()
        sheet.showFragment(null, Subpage())
        idle()
        // a screen of a class already on the sheet is not shown again
        sheet.showFragment("Other", Page())
        idle()
        // a screen without a title keeps the one above it
        assertEquals("Privacy", toolbar.title)
        sheet.requireView().findViewById<android.view.View>(R.id.backButton).performClick()
        idle()
        assertEquals("Privacy", toolbar.title)
        assertTrue(sheet.isAdded)
        // the first screen is not popped: the sheet closes instead
        sheet.popBackStack()
        idle()
        assertFalse(sheet.isAdded)
        // awaitCount waits in case the event is delivered off the test thread. single() then also
        // checks that exactly one close was reported.
        closed.awaitCount(1)
        assertEquals("help", (closed.values().single() as BottomSheetViewEventOnClose).tag)
    }
}

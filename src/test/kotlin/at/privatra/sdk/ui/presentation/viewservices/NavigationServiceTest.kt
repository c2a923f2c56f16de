/*
 * Drives a screen's NavigationService through the view requests it receives, inside a Robolectric
 * activity. ContainerScreen is added to the activity and a plain fragment is added as its child.
 * That fragment's service is taken from Koin with the fragment as its parameter, and a
 * ViewRequestImpl is subscribed to it. Each raised request runs only once the main looper is
 * idled. The checks cover four things: dialog pages go into the handler's container without
 * stacking, mail and share requests start activities, and back from the first screen finishes the
 * activity.
 */
package at.privatra.sdk.ui.presentation.viewservices

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.features.dialog.BCUiDialogFragment
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUiNavigationHandler
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DialogNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.MailtoRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.navigation.ShareRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A navigation handler as the SDK's root screens are: a container the screens go into. */
class ContainerScreen : BCUiNavigationHandler() {
    /**
     * The returned layout carries R.id.fragmentContainer, the id the test later looks up to find
     * the page the service placed.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.fragmentContainer }
}

@RunWith(RobolectricTestRunner::class)
class NavigationServiceTest {

    /**
     * Runs after each test, pairing with the SdkStart.start() call each test makes first.
     */
    @After
    fun stopSdk() = SdkStart.stop()

    /**
     * Only the title is set; it is what tells the two dialog requests apart.
     */
    private fun dialog(title: String) = BCUiDialogModel(null, null, title, null)

    @Test
    fun screensGoIntoTheNearestHandlerLinksLeaveTheAppAndBackLeavesTheFirstScreen() {
        SdkStart.start()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val handler = ContainerScreen()
        // commitNow attaches the handler at once, so its childFragmentManager can be used on the
        // next lines.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, handler).commitNow()
        val screen = Fragment()
        // The screen is added by tag without a container, so the handler is its parent fragment.
        handler.childFragmentManager.beginTransaction().add(screen, "screen").commitNow()
        // the screen's own service, as the screens inject it
        val navigation = KoinContext.getKoin().get<NavigationService> { parametersOf(screen) }
        // The same ViewRequestImpl carries every request below, in the order raised.
        val requests = ViewRequestImpl<NavigationRequest>()
        navigation.subscribeViewRequest(requests)
        // Requests are carried out on the main looper, so each check follows a call that drains
        // it.
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        requests.raise(DialogNavigationRequest(dialog("Card added")))
        idle()
        val shown = handler.childFragmentManager.primaryNavigationFragment
        assertTrue(shown is BCUiDialogFragment)
        // The dialog page is both the primary navigation fragment and the fragment in the
        // handler's container.
        assertEquals(shown, handler.childFragmentManager.findFragmentById(R.id.fragmentContainer))
        // a second page of the same kind does not stack on the first
        requests.raise(DialogNavigationRequest(dialog("Card removed")))
        // After the second dialog request the back stack still holds one entry: the second page
        // replaced the first.
        idle()
        assertEquals(1, handler.childFragmentManager.backStackEntryCount)

        requests.raise(MailtoRequest("mailto:help@example.org"))
        requests.raise(ShareRequest("<b>my card</b>"))
        idle()
        // the most recent first
        val app = shadowOf(activity)
        // The chooser is read first although the mail request was raised before it.
        val share = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps the real share intent in EXTRA_INTENT, and the text arrives unchanged,
        // markup included.
        assertEquals("<b>my card</b>", share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("mailto:help@example.org", app.nextStartedActivity.dataString)

        // in a container the first screen stays: back from it closes the activity
        assertFalse(activity.isFinishing)
        // With only the first screen in the container, back finishes the hosting activity instead
        // of popping a page.
        requests.raise(BackNavigationRequest(false))
        idle()
        assertTrue(activity.isFinishing)
    }
}

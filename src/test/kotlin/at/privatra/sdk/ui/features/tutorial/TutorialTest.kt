/*
 * Drives a two-page tutorial screen in Robolectric. show() hosts the fragment in a bare activity
 * under a Material theme. tap() clicks the visible pager view with a given text and drains the
 * main looper. shownTitle() reads the title of the one resumed child page. The test walks through
 * continue, restart and skip, checking the pager position and the events the notification
 * repository sends. SdkStart.start must run before the repository is resolved, and stopSdk runs
 * after each test.
 */
package at.privatra.sdk.ui.features.tutorial

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.token.BCTutorialButtonAction
import at.privatra.sdk.token.BCTutorialPage
import at.privatra.sdk.token.BCTutorialPageButton
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.injection.KoinContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TutorialTest {

    @After
    fun stopSdk() = SdkStart.stop()

    /**
     * runs every task queued on the main looper, so clicks, page changes and fragment transactions
     * have taken effect before an assertion reads the views.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * the first button is required, since buttons[0] throws when none is passed; the second is
     * optional, since getOrNull gives null when only one is passed. The description is derived
     * from the title, so "Pay" gets "About Pay".
     */
    private fun page(title: String, vararg buttons: BCTutorialPageButton?) =
        BCTutorialPage(null, title, null, "About $title", null, buttons[0], buttons.getOrNull(1))

    private fun button(title: String, action: BCTutorialButtonAction) = BCTutorialPageButton(title, null, null, action)

    private fun tap(pager: ViewPager2, text: String) {
        val found = arrayListOf<View>()
        pager.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // the pager can keep views of neighbouring pages, so several views may carry the same
        // text; only the one on screen is clicked, and first throws if none is shown.
        found.first { it.isShown }.performClick()
        idle()
    }

    private fun show(tutorial: BCTutorial): BCUiTutorialFragment {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // the page buttons are Material buttons (the SDK's own theme, BCUi.Theme, is an AppCompat one)
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val screen = BCUiTutorialFragment.createInstance(tutorial)
        // commitNow adds the fragment synchronously; the idle that follows lets the pager lay out
        // its first page.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        idle()
        return screen
    }

    private fun shownTitle(screen: BCUiTutorialFragment) =
        screen.childFragmentManager.fragments.single { it.isResumed }.requireView().findViewById<TextView>(R.id.title).text.toString()

    @Test
    fun thePagesButtonsContinueRestartAndSkipTheTutorial() {
        SdkStart.start()
        // subscribed before the tutorial is shown, so every event the screen sends is recorded.
        val events = KoinContext.getKoin().get<NotificationRepository>().tutorialEvent.test()
        val tutorial = BCTutorial(listOf(
            page("Pay", button("Next", BCTutorialButtonAction.CONTINUE)),
            page("Cards", button("Again", BCTutorialButtonAction.RESTART), button("Later", BCTutorialButtonAction.SKIP))
        ))

        val screen = show(tutorial)
        val pager = screen.requireView().findViewById<ViewPager2>(R.id.viewPager)

        assertEquals("Pay", shownTitle(screen))
        tap(pager, "Next")
        assertEquals(1, pager.currentItem)
        assertEquals("Cards", shownTitle(screen))
        tap(pager, "Again")
        assertEquals(0, pager.currentItem)
        // restart went back to index 0, so Next must be tapped again before the second page's
        // Later button is on screen.
        tap(pager, "Next")
        tap(pager, "Later")
        // only skip is expected to send an event; continue and restart move the pager without one.
        assertEquals(listOf(BCUiTutorialEventOnSkip), events.values())
    }
}

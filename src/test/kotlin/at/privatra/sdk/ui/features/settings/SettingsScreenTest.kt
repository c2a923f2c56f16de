/*
 * Checks the settings screen built from a card menu. The wallet section and the card sections go
 * into separate lists, each section as a header row followed by its items. Tapping an item with a
 * URL posts one load event carrying its title and URL on the notification repository. The lists
 * are measured and laid out by hand, so their rows exist as child views when they are read.
 */
package at.privatra.sdk.ui.features.settings

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.token.BCCardMenu
import at.privatra.sdk.token.BCCardMenuItemType
import at.privatra.sdk.token.BCCardMenuSection
import at.privatra.sdk.token.BCCardMenuSectionItem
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
import java.util.LinkedList

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    @After
    fun stopSdk() = SdkStart.stop()

    /**
     * Measures at a width of 1080 pixels and a height of at most 4000, then lays out at the
     * measured height. Rows beyond 4000 pixels would not be bound and would be missing from the
     * result.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * single fails if no row, or more than one row, has this title.
     */
    private fun row(list: RecyclerView, title: String) = rows(list).single { it.findViewById<TextView>(R.id.title).text == title }

    @Test
    fun linksOpenTheirPageAndEachCardHasItsSection() {
        SdkStart.start()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val events = KoinContext.getKoin().get<NotificationRepository>().settingsViewEvent.test()
        // The second argument is the URL, and help has none.
        val privacy = BCCardMenuSectionItem(null, "https://localhost/privacy", "Privacy", "Read it", BCCardMenuItemType.URL, false)
        val help = BCCardMenuSectionItem(null, null, "Help", null, BCCardMenuItemType.URL, false)
        // The wallet section comes first, then the list of card sections.
        val menu = BCCardMenu(
            BCCardMenuSection("wallet-1", "Wallet", null, LinkedList(listOf(privacy))),
            listOf(BCCardMenuSection("card-1", "Club card", null, LinkedList(listOf(help))))
        )

        val screen = BCUiSettingsFragment.createInstance(menu)
        // commitNow adds the fragment at once, so its view can be looked up on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        val wallet = screen.requireView().findViewById<RecyclerView>(R.id.walletItems)
        val cards = screen.requireView().findViewById<RecyclerView>(R.id.cardItems)

        // a header per section, then its items
        assertEquals(listOf("Wallet", "Privacy"), rows(wallet).map { it.findViewById<TextView>(R.id.title).text.toString() })
        // The card section's header subtitle is built from its id, so card-1 gives "Card card-1".
        assertEquals("Card card-1", rows(cards)[0].findViewById<TextView>(R.id.subtitle).text)
        row(wallet, "Privacy").performClick()
        // an item without a URL opens nothing
        row(cards, "Help").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // awaitCount allows for a late delivery, and single then checks that only the privacy tap
        // posted an event.
        events.awaitCount(1)
        val load = events.values().single() as BCUiSettingsViewEventOnLoad
        assertEquals("Privacy" to "https://localhost/privacy", load.title to load.url)
    }
}

/*
 * Robolectric tests of MainActivity's tabs, each against a fresh VenueServer. Each test opens the
 * screen through the MainScreen helper with arrays naming each tab's type and title, and checks
 * the result through the texts that helper collects. The tests cover the home cards and the record
 * button; the shop's categories, sellables and back navigation; tickets and the wallet, including
 * a rebuild from saved state and a closed server; and the vouchers next to a web view tab.
 */
package dk.oblarel.venue.mvp.views.activities

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.material.tabs.TabLayout
import dk.oblarel.venue.MainScreen
import dk.oblarel.venue.MainScreen.EMAIL
import dk.oblarel.venue.MainScreen.iso
import dk.oblarel.venue.MainScreen.pull
import dk.oblarel.venue.MainScreen.texts
import dk.oblarel.venue.MainScreen.waitFor
import dk.oblarel.venue.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.venue.VenueServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: VenueServer
    /**
     * One hour in milliseconds, the unit for the offsets passed to iso below.
     */
    private val hour = 3_600_000L

    @Before
    fun startServer() {
        server = VenueServer().start()
    }

    @After
    fun stopServer() = server.close()

    @Test
    fun homeShowsTheCardsAndTheRecordButtonOnlyNearGameStartThenTheEmptyState() {
        // The game starts half an hour ahead. The countdown ends 71 hours ahead, which the card is
        // expected to show as 3 days to go, so the part of a day is not dropped.
        server.addHomeElement("1", "nextgame", mapOf("title" to "Nord - Syd", "startTime" to iso(hour / 2)))
        server.addHomeElement("1", "countDown", mapOf("title" to "Derby", "endTime" to iso(3 * 24 * hour - hour)))
        server.addHomeElement("1", "news", mapOf("title" to "Ny træner", "body" to "Velkommen"))
        server.addHomeElement("1", "voucher", mapOf("id" to "v1", "title" to "Gratis pølse"))
        val main = MainScreen.open(server, 60, arrayOf("HOME", "Hjem"), arrayOf("VOUCHERS", "Kuponer"))
        val fab = { main.findViewById<View>(R.id.fragment_list_fab) }
        waitFor("the home cards") { texts(main).containsAll(listOf("Nord - Syd", "Derby", "3 days to go", "Ny træner", "Gratis pølse")) }
        assertEquals(View.VISIBLE, fab().visibility)

        // the game moves out of the 60 minutes around its start: a pull hides the record button
        server.clearHomeElements("1")
        server.addHomeElement("1", "nextgame", mapOf("title" to "Nord - Vest", "startTime" to iso(2 * hour)))
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.fragment_list_swiperefreshlayout)
        pull(swipe)
        waitFor("the next game") { "Nord - Vest" in texts(main) }
        assertEquals(View.GONE, fab().visibility)
        // The refresh indicator must be reset once the load has ended.
        assertFalse(swipe.isRefreshing)
        // The pull replaces the whole list, so the countdown card removed on the server disappears
        // as well.
        assertFalse("Derby" in texts(main))

        server.clearHomeElements("1")
        pull(swipe)
        // With no elements at all, the list shows the empty-state label instead.
        waitFor("the empty state") { main.getString(R.string.label_no_home_elements) in texts(main) }
    }

    @Test
    fun anEmptyShopEndsItsLoadThenShowsTheCategoriesACategorysSellablesAndBackAndATabSwitchLeaveThem() {
        val main = MainScreen.open(server, null, arrayOf("SHOP", "Shop"), arrayOf("VOUCHERS", "Kuponer"))
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.fragment_list_swiperefreshlayout)
        // The shop starts empty, and that empty load must still stop the refresh indicator.
        waitFor("the empty shop") { main.getString(R.string.label_no_sellable_elements) in texts(main) }
        assertFalse(swipe.isRefreshing)

        server.addSellableCategory("1", "c1", "Fan shop")
        server.addSellableCategory("1", "c2", "Food")
        server.addSellable("1", "c1", "s1", "Halstørklæde", "99 kr")
        server.addSellable("1", "c2", "s2", "Hotdog", "30 kr")
        pull(swipe)
        // Category titles are expected in upper case, while sellable names and prices appear as
        // they were added.
        waitFor("the categories") { texts(main).containsAll(listOf("FAN SHOP", "FOOD")) }
        // Child 0 is Fan shop, whose only sellable is the scarf; Hotdog belongs to Food and must
        // not show.
        val openFirstCategory = { main.findViewById<RecyclerView>(R.id.fragment_list_recyclerview).getChildAt(0).performClick() }
        openFirstCategory()
        waitFor("the sellables") { texts(main).containsAll(listOf("Halstørklæde", "99 kr")) }
        assertFalse("Hotdog" in texts(main))

        // Back from an open category returns to the category list rather than leaving the screen.
        main.onBackPressedDispatcher.onBackPressed()
        waitFor("the categories again") { texts(main).containsAll(listOf("FAN SHOP", "FOOD")) }
        openFirstCategory()
        waitFor("the sellables again") { "Halstørklæde" in texts(main) }
        main.findViewById<TabLayout>(R.id.activity_main_tablayout).getTabAt(1)!!.select()
        waitFor("the vouchers") { main.getString(R.string.label_no_voucher_elements) in texts(main) }
        // Leaving the shop tab while a category is open and coming back shows the categories
        // again, not that category's sellables.
        main.findViewById<TabLayout>(R.id.activity_main_tablayout).getTabAt(0)!!.select()
        waitFor("the categories after the vouchers") { texts(main).containsAll(listOf("FAN SHOP", "FOOD")) }
        openFirstCategory()
        waitFor("their sellables") { "Halstørklæde" in texts(main) }
        main.findViewById<TabLayout>(R.id.activity_main_tablayout).getTabAt(1)!!.select()
        waitFor("the vouchers again") { main.getString(R.string.label_no_voucher_elements) in texts(main) }
        // With the vouchers tab showing, back leaves the activity. The looper is idled so the
        // finish takes effect before the check.
        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun ticketsMarkUnseenEventsTheWalletShowsCardsAndVoucherCodesAndStaysMarkedOnARebuildAndAFailedLoadTellsSo() {
        server.addTicket(EMAIL, "1", "e1", "Nord - Syd", iso(24 * hour))
        server.addSeasonCard(EMAIL, "1", "Sæsonkort 2026")
        server.addVoucher("1", "v1", "Gratis pølse")
        server.addVoucherCodes(EMAIL, "1", "v1", "A1", "B2")
        val main = MainScreen.open(server, null, arrayOf("TICKETS", "Billetter"), arrayOf("WALLET", "Wallet"))
        // The label that marks an event as not seen before.
        val new = main.getString(R.string.label_new_event)
        waitFor("the ticket") { texts(main).containsAll(listOf("Nord - Syd", new)) }

        server.addTicket(EMAIL, "1", "e2", "Nord - Vest", iso(48 * hour))
        pull(main.findViewById(R.id.fragment_list_swiperefreshlayout))
        waitFor("the second ticket") { "Nord - Vest" in texts(main) }
        // Only one new label is expected across both tickets, because the event already shown no
        // longer counts as unseen.
        assertEquals(1, texts(main).count { it == new })

        main.findViewById<TabLayout>(R.id.activity_main_tablayout).getTabAt(1)!!.select()
        // The wallet is expected to show the season card, the voucher, and its two codes joined by
        // a comma and a space.
        waitFor("the wallet") { texts(main).containsAll(listOf("Sæsonkort 2026", "Gratis pølse", "A1, B2")) }

        // the screen is rebuilt with the wallet open: the strip keeps the wallet marked, a tap on the tickets shows them
        val state = Bundle().also { InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, it) }
        val rebuilt = Robolectric.buildActivity(MainActivity::class.java, main.intent).setup(state).get()
        assertEquals(1, rebuilt.findViewById<TabLayout>(R.id.activity_main_tablayout).selectedTabPosition)
        // The server is closed before the tickets are selected, so their load fails and must show
        // the network error text.
        server.close()
        rebuilt.findViewById<TabLayout>(R.id.activity_main_tablayout).getTabAt(0)!!.select()
        waitFor("the network error") { rebuilt.getString(R.string.general_error_network) in texts(rebuilt) }
    }

    @Test
    fun vouchersListTheClubsVouchersAndTheWebViewTabOpensItsPage() {
        server.addVoucher("1", "v1", "Gratis pølse")
        server.addVoucher("1", "v2", "10% i fanshoppen")
        // The web view tab's array carries a third entry, the URL its page must load.
        val main = MainScreen.open(server, null, arrayOf("VOUCHERS", "Kuponer"), arrayOf("WEBVIEW", "Klubben", "http://localhost:8095/club"))
        waitFor("the vouchers") { texts(main).containsAll(listOf("Gratis pølse", "10% i fanshoppen")) }

        main.findViewById<TabLayout>(R.id.activity_main_tablayout).getTabAt(1)!!.select()
        // The web view exists only once the tab's content has been built, so it is awaited before
        // its last loaded URL is read.
        waitFor("the web view") { main.findViewById<WebView>(R.id.fragment_venue_webview_webview) != null }
        assertEquals("http://localhost:8095/club", shadowOf(main.findViewById<WebView>(R.id.fragment_venue_webview_webview)).lastLoadedUrl)
        assertTrue(texts(main).contains("Klubben"))
    }
}

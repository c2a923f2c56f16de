package at.privatra.sdk.ui.features.card

import android.view.View
import android.widget.TextView
import at.privatra.sdk.token.TokenSdkHarness
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.features.ScreenHost
import at.privatra.sdk.ui.features.card.cardcell.CardCellFragment
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerFragment
import androidx.viewpager2.widget.ViewPager2
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceServiceImpl
import at.privatra.sdk.ui.presentation.views.barcode.BarcodeView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import stubs.token.TokenServer

/**
 * Card cells over the card repository of a token SDK registered at the token server replacement
 * (the Koin graph's repository is replaced by one over this test's SDK).
 */
@RunWith(RobolectricTestRunner::class)
class CardCellTest {
    private val h = TokenSdkHarness()

    private var graphsCards: CardRepository? = null

    @After
    fun tearDown() {
        // the next test class finds the graph's own repository again
        graphsCards?.let { original ->
            KoinContext.getKoin().loadModules(listOf(module { single<CardRepository> { original } }), allowOverride = true)
        }
        h.stop()
        SdkStart.stop()
    }

    private lateinit var client: TokenServer.Client
    private lateinit var cards: CardRepositoryImpl

    /** The wallet with [states] as cards c1, c2, ... at the server, synced. */
    private fun wallet(vararg states: String) {
        SdkStart.start(BCUiConfig(BCUiEnvironment.STAGING, sdkHost = TokenSdkHarness.SDK_HOST))
        h.start()
        client = h.registerAndUnlock()
        states.forEachIndexed { i, state -> h.server.addCard(client.id, "c${i + 1}", state, "Card ${i + 1}").put("timestamp", i + 1) }
        val koin = KoinContext.getKoin()
        cards = CardRepositoryImpl(h.context, h.sdk, koin.get(), koin.get(), koin.get(), koin.get(), DeviceServiceImpl(h.context, koin.get()))
        graphsCards = koin.get<CardRepository>()
        koin.loadModules(listOf(module { single<CardRepository> { cards } }), allowOverride = true)
        cards.reloadCards()
        h.waitUntil("cards synced") { cards.getCurrentBarcode() != null }
    }

    @Test
    fun anActiveCardShowsItsBarcodeAndASuspendedOneItsOverlayWhoseDeleteAsksForTheCard() {
        wallet("ACTIVE", "SUSPENDED")
        val koin = KoinContext.getKoin()
        val events = mutableListOf<BCUiCardViewEvent>()
        koin.get<NotificationRepository>().cardViewEvent.subscribe { synchronized(events) { events += it } }

        val active = CardCellFragment.createInstance("c1")
        val host = ScreenHost(active)
        val barcode = active.requireView().findViewById<BarcodeView>(R.id.barcodeViewComponent)
        host.waitFor("barcode") { barcode.viewModel != null && active.requireView().findViewById<View>(R.id.barcodeContainer).isShown }
        assertEquals(synchronized(h.server) { client.barcodes.last() }, barcode.viewModel!!.longCode)
        assertEquals(View.GONE, active.requireView().findViewById<View>(R.id.cardOverlayView).visibility)

        val suspended = CardCellFragment.createInstance("c2")
        val other = ScreenHost(suspended)
        val overlay = suspended.requireView().findViewById<View>(R.id.cardOverlayView)
        other.waitFor("suspended overlay") {
            overlay.isShown && overlay.findViewById<TextView>(R.id.overlayTitle).text.toString() == "Card suspended"
        }
        assertEquals(View.GONE, suspended.requireView().findViewById<View>(R.id.barcodeContainer).visibility)
        overlay.findViewById<View>(R.id.overlayButtonSecondary).performClick()
        val delete = synchronized(events) { events.filterIsInstance<BCUiCardViewEventOnDeleteCard>().single() }
        assertEquals("c2", delete.cardId)
    }

    @Test
    fun theContainerPagesThroughTheCardsAndMakesThePageTheCurrentCard() {
        wallet("ACTIVE", "ACTIVE")
        val container = CardContainerFragment.createInstance()
        val host = ScreenHost(container)
        val view = container.requireView()
        host.waitFor("cards") { view.isShown && container.adapter?.itemCount == 2 }
        val back = view.findViewById<View>(R.id.backButton)
        val forward = view.findViewById<View>(R.id.forwardButton)
        val pager = view.findViewById<ViewPager2>(R.id.viewPager)
        assertEquals(0, pager.currentItem)
        assertFalse(back.isEnabled)

        forward.performClick()
        host.waitFor("second card") { pager.currentItem == 1 && cards.getCurrentCardIndexRx().value == 1 }
        assertTrue(back.isEnabled)
        assertFalse(forward.isEnabled)
        // the page holds the second card's cell
        val cell = container.childFragmentManager.fragments.filterIsInstance<CardCellFragment>()
            .single { it.arguments?.getString("EXTRA_CARD_ID") == "c2" }
        host.waitFor("its barcode") { cell.view?.findViewById<BarcodeView>(R.id.barcodeViewComponent)?.viewModel != null }
    }

    @Test
    fun aPushedPaymentLocksThePagingAndTheContainersCancelDeclinesItAtTheServer() {
        wallet("ACTIVE", "ACTIVE")
        val container = CardContainerFragment.createInstance()
        val host = ScreenHost(container)
        val view = container.requireView()
        host.waitFor("cards") { view.isShown && container.adapter?.itemCount == 2 }
        val order = h.server.pushOrder(client.id, "c1", 1250, "Stadium Bar", false)
        val cancel = view.findViewById<View>(R.id.cancelButton)
        host.waitFor("cancel offered") { cancel.isShown }
        assertFalse(view.findViewById<ViewPager2>(R.id.viewPager).isUserInputEnabled)

        cancel.performClick()
        host.waitFor("payment declined at the server") { synchronized(h.server) { order.state != "PENDING" } }
    }

    @Test
    fun aPushedPaymentShowsTheCellsPaymentPageWhoseConfirmPaysItAtTheServer() {
        wallet("ACTIVE")
        val cell = CardCellFragment.createInstance("c1")
        val host = ScreenHost(cell)
        val view = cell.requireView()
        host.waitFor("barcode") { view.findViewById<View>(R.id.barcodeContainer).isShown }
        val order = h.server.pushOrder(client.id, "c1", 1250, "Stadium Bar", false)
        val confirm = view.findViewById<View>(R.id.confirmButton)
        host.waitFor("payment page") { view.findViewById<View>(R.id.paymentOverlayView).isShown && confirm?.isShown == true }
        assertEquals(View.GONE, view.findViewById<View>(R.id.barcodeContainer).visibility)

        confirm.performClick()
        host.waitFor("payment approved at the server") { synchronized(h.server) { order.state == "APPROVED" } }
        host.waitFor("confirmed page") { view.findViewById<TextView>(R.id.messageText).text.toString() == "Payment confirmed" }
    }
}

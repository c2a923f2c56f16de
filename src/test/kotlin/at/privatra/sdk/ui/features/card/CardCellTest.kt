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
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceServiceImpl
import at.privatra.sdk.ui.presentation.views.barcode.BarcodeView
import org.junit.After
import org.junit.Assert.assertEquals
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

    @After
    fun tearDown() {
        h.stop()
        SdkStart.stop()
    }

    @Test
    fun anActiveCardShowsItsBarcodeAndASuspendedOneItsOverlayWhoseDeleteAsksForTheCard() {
        SdkStart.start(BCUiConfig(BCUiEnvironment.STAGING, sdkHost = TokenSdkHarness.SDK_HOST))
        h.start()
        val client: TokenServer.Client = h.registerAndUnlock()
        h.server.addCard(client.id, "c1", "ACTIVE", "Girocard")
        h.server.addCard(client.id, "c2", "SUSPENDED", "Mastercard")
        val koin = KoinContext.getKoin()
        val cards = CardRepositoryImpl(h.context, h.sdk, koin.get(), koin.get(), koin.get(), koin.get(), DeviceServiceImpl(h.context, koin.get()))
        koin.loadModules(listOf(module { single<CardRepository> { cards } }), allowOverride = true)
        cards.reloadCards()
        h.waitUntil("cards synced") { cards.getCurrentBarcode() != null }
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
        other.waitFor("overlay") { overlay.isShown }
        assertEquals(View.GONE, suspended.requireView().findViewById<View>(R.id.barcodeContainer).visibility)
        assertEquals("Card suspended", overlay.findViewById<TextView>(R.id.overlayTitle).text.toString())
        overlay.findViewById<View>(R.id.overlayButtonSecondary).performClick()
        val delete = synchronized(events) { events.filterIsInstance<BCUiCardViewEventOnDeleteCard>().single() }
        assertEquals("c2", delete.cardId)
    }
}

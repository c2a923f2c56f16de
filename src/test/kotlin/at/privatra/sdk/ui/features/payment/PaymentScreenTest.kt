package at.privatra.sdk.ui.features.payment

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.token.TokenSdkHarness
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.features.ScreenHost
import at.privatra.sdk.ui.features.card.BCUiCardFragment
import at.privatra.sdk.ui.features.genericchooser.GenericChooserFragment
import at.privatra.sdk.ui.features.card.cardcell.CardCellFragment
import at.privatra.sdk.ui.features.provider.BCUiCardProviderImpl
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnScan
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
import org.robolectric.Shadows.shadowOf
import stubs.token.TokenServer

/**
 * The payment screen over a wallet registered at the token server replacement, its cards from the
 * server (the Koin graph's card repository is replaced by one over this test's SDK).
 */
@RunWith(RobolectricTestRunner::class)
class PaymentScreenTest {
    private val h = TokenSdkHarness()
    private var graphsCards: CardRepository? = null
    private lateinit var client: TokenServer.Client
    private lateinit var cards: CardRepositoryImpl
    private lateinit var host: ScreenHost

    @After
    fun tearDown() {
        // the screen ends with its test (a live one would also answer the next test's events)
        if (::host.isInitialized) host.activity.supportFragmentManager.run {
            beginTransaction().apply { fragments.forEach { remove(it) } }.commitNowAllowingStateLoss()
        }
        graphsCards?.let { original ->
            KoinContext.getKoin().loadModules(listOf(module { single<CardRepository> { original } }), allowOverride = true)
            KoinContext.getKoin().get<ProviderRepository>().cardProvider = null
        }
        h.stop()
        SdkStart.stop()
    }

    /** The screen over a wallet with the cards [names] (c1, c2, ...; a name "!X" is a suspended card X). */
    private fun screen(vararg names: String, urlScheme: String? = null, beforeScreen: () -> Unit = {}): Fragment {
        SdkStart.start(BCUiConfig(BCUiEnvironment.STAGING, sdkHost = TokenSdkHarness.SDK_HOST, urlScheme = urlScheme, appScheme = "venueapp"))
        h.start()
        client = h.registerAndUnlock()
        names.forEachIndexed { i, name ->
            h.server.addCard(client.id, "c${i + 1}", if (name.startsWith("!")) "SUSPENDED" else "ACTIVE", name.removePrefix("!"))
                .put("timestamp", i + 1)
        }
        val koin = KoinContext.getKoin()
        cards = CardRepositoryImpl(h.context, h.sdk, koin.get(), koin.get(), koin.get(), koin.get(), DeviceServiceImpl(h.context, koin.get()))
        graphsCards = koin.get<CardRepository>()
        koin.loadModules(listOf(module { single<CardRepository> { cards } }), allowOverride = true)
        koin.get<ProviderRepository>().cardProvider = BCUiCardProviderImpl(cards)
        cards.reloadCards()
        h.waitUntil("cards synced") { cards.getCurrentBarcode() != null }
        beforeScreen()
        val screen = BCUiPaymentFragment.createInstance()
        host = ScreenHost(screen)
        return screen
    }

    private fun Fragment.cardScreen() = childFragmentManager.fragments.filterIsInstance<BCUiCardFragment>().single()

    private fun headerTitle(screen: Fragment) =
        screen.cardScreen().view?.findViewById<View>(R.id.cardHeader)?.findViewById<TextView>(R.id.title)?.text?.toString()

    /** The fragments the screen shows, its sheets' contents included. */
    private fun Fragment.shown(): List<Fragment> = childFragmentManager.fragments.flatMap { listOf(it) + it.shown() }

    private fun Fragment.dialog() = childFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull()?.dialog

    private fun clickDialogButton(screen: Fragment, title: String) {
        host.waitFor("dialog button $title") { screen.dialog()?.isShowing == true && screen.dialog()!!.findButton(title) != null }
        screen.dialog()!!.findButton(title)!!.performClick()
        host.settle()
    }

    private fun View.findViewsWithText(text: String): List<View> =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    private fun android.app.Dialog.findButton(title: String): Button? =
        window!!.decorView.touchables.filterIsInstance<Button>().firstOrNull { it.text.toString() == title }

    @Test
    fun theScreenShowsTheCurrentCardsHeaderAndBarcodeAndAScannedCodesResultReloadsTheCards() {
        val screen = screen("Girocard", "Debit")
        host.waitFor("card header") { headerTitle(screen) == "Girocard" }
        val header = screen.cardScreen().requireView().findViewById<View>(R.id.cardHeader)
        assertTrue(header.findViewById<View>(R.id.iconScanCode).isShown)
        assertTrue(header.findViewById<View>(R.id.iconSettings).isShown)
        assertFalse(header.findViewById<View>(R.id.iconWarning).isShown)
        val cell = screen.shown().filterIsInstance<CardCellFragment>().first { it.arguments?.getString("EXTRA_CARD_ID") == "c1" }
        host.waitFor("barcode") { cell.view?.findViewById<BarcodeView>(R.id.barcodeViewComponent)?.viewModel != null }
        val barcode = cell.requireView().findViewById<BarcodeView>(R.id.barcodeViewComponent).viewModel!!.longCode
        assertTrue(barcode, synchronized(h.server) { client.barcodes.contains(barcode) })

        h.server.addQrCode("QR-STAMP", "SUCCESS", null, "Stamp collected", "3 of 10")
        h.server.addCard(client.id, "c3", "ACTIVE", "Credit").put("timestamp", 3)
        KoinContext.getKoin().get<NotificationRepository>().post(BCUiScanViewEventOnScan("QR-STAMP"))
        clickDialogButton(screen, "Continue")
        h.waitUntil("new card") { cards.getCardIds().blockingFirst().contains("c3") }
    }

    @Test
    fun pagingToTheNextCardMakesItTheCurrentCardOfTheHeader() {
        val screen = screen("Girocard", "Debit")
        host.waitFor("card header") { headerTitle(screen) == "Girocard" }
        screen.cardScreen().requireView().findViewById<View>(R.id.forwardButton).performClick()
        host.waitFor("second card's header") { headerTitle(screen) == "Debit" }
        assertEquals("c2", cards.getCurrentCardId())
    }

    @Test
    fun aSuspendedCardsDeleteAsksAndThenRemovesTheCardAtTheServer() {
        val screen = screen("Girocard", "!Blocked")
        host.waitFor("card header") { headerTitle(screen) == "Girocard" }
        screen.cardScreen().requireView().findViewById<View>(R.id.forwardButton).performClick()
        host.waitFor("suspended card's overlay") {
            screen.cardScreen().requireView().findViewById<View>(R.id.viewPager).findViewsWithText("Delete").any { it.isShown }
        }
        screen.cardScreen().requireView().findViewById<View>(R.id.viewPager).findViewsWithText("Delete").first { it.isShown }.performClick()
        assertTrue(synchronized(h.server) { client.cards.containsKey("c2") })
        clickDialogButton(screen, "Delete")
        h.waitUntil("card removed at the server") { synchronized(h.server) { !client.cards.containsKey("c2") } }
    }

    @Test
    fun aPaymentRequestFromAnotherAppOffersThePayableCardsAndReturnsTheServersAnswerToThatApp() {
        val link = "venueapp://payment-request?code=QR-SHOP&x-success=shop%3A%2F%2Fok&x-error=shop%3A%2F%2Ffailed"
        val screen = screen("Girocard", "Debit", urlScheme = link, beforeScreen = {
            h.server.addQrCode("QR-SHOP", "ERROR", null, "Declined", "limit reached")
        })
        // the request goes to the token server first: up to the harness's ten seconds
        h.waitUntil("chooser sheet") { host.settle(20); screen.shown().any { it is GenericChooserFragment && it.view != null } }
        val chooser = screen.shown().filterIsInstance<GenericChooserFragment>().single()
        host.waitFor("payable cards") { chooser.view?.let { host.texts(it) }?.containsAll(listOf("Girocard", "Debit")) == true }
        chooser.requireView().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        host.waitFor("chosen card's header") { headerTitle(screen) == "Debit" }
        h.waitUntil("answer returned to the calling app") {
            shadowOf(host.activity).peekNextStartedActivity()?.dataString == "shop://failed?error=limit%20reached"
        }
    }
}

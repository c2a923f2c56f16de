package at.privatra.sdk.ui.example

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragment
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.views.barcode.BarcodeView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.token.TokenServer
import java.time.Duration

/**
 * The states a card's page shows in the wallet, from the example host, with the cards the token server replacement
 * holds: an active card's barcode that expires, a payment page's reload, a server's warning, a card without codes, a
 * suspended card, a card still in onboarding.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostCardStatesTest {

    private fun ExampleHostRun.sheets() = all().filterIsInstance<BottomSheetFragment>().filter { it.dialog?.isShowing == true }

    /** The user closes the onboarding page the empty wallet opened at the first start. */
    private fun ExampleHostRun.closeOnboardingSheets() {
        waitFor("onboarding sheet") { sheets().isNotEmpty() }
        while (sheets().isNotEmpty()) {
            val sheet = sheets().first()
            sheet.requireView().findViewById<View>(R.id.closeButton).performClick()
            waitFor("sheet closed") { sheet.dialog?.isShowing != true }
        }
    }

    /** A web view page in a shown sheet has loaded [url]. */
    private fun ExampleHostRun.sheetPageLoaded(url: String) = sheets().flatMap { it.all() }.filterIsInstance<BCUiWebViewFragment>()
        .any { f -> f.view?.findViewById<WebView>(R.id.webView)?.let { shadowOf(it).lastLoadedUrl } == url }

    /** The card's overlay once it shows [title]. */
    private fun ExampleHostRun.overlay(cell: View, title: String): View {
        val overlay = cell.findViewById<View>(R.id.cardOverlayView)
        waitFor("overlay $title") { overlay.isShown && overlay.findViewById<TextView>(R.id.overlayTitle).text.toString() == title }
        return overlay
    }

    private fun ExampleHostRun.barcode() = cell("c1").findViewById<BarcodeView>(R.id.barcodeViewComponent)

    /** The shown barcode's code, once it shows. */
    private fun ExampleHostRun.shownBarcode(): String {
        waitFor("barcode") { barcode().isShown && barcode().viewModel != null }
        return barcode().viewModel!!.longCode
    }

    /** The PIN asked again, the card shows a barcode of the server's other than [old]. */
    private fun ExampleHostRun.renewedThroughThePin(client: TokenServer.Client, old: String) {
        waitFor("PIN lock") { screen is BCUiPinFragment && "Enter your PIN" in texts() }
        typePin("1234")
        waitFor("a new barcode") { screen is BCUiPaymentFragment && barcode().isShown && barcode().viewModel?.longCode.let { it != null && it != old } }
        assertTrue(synchronized(h.server) { client.barcodes.contains(barcode().viewModel!!.longCode) })
    }

    @Test
    fun anActiveCardsBarcodeExpiresAfterItsLifetimeAndTheExpiredPageRenewsItThroughThePin() = ExampleHostRun().use { run ->
        val client = run.walletWith("Girocard")
        val first = run.shownBarcode()
        // four minutes pass with the barcode on the screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        run.h.waitUntil("expired page", 30_000) { "Your code has expired." in run.texts() }
        assertFalse(run.barcode().isShown)
        run.tap("Show a new code")
        run.renewedThroughThePin(client, first)
        assertFalse("Your code has expired." in run.texts())
    }

    @Test
    fun aCardInPreviewShowsItsBarcodeFromTheServer() = ExampleHostRun().use { run ->
        val client = run.walletWith("~Girocard")
        assertTrue(synchronized(run.h.server) { client.barcodes.contains(run.shownBarcode()) })
    }

    @Test
    fun aPaymentErrorPagesReloadRenewsTheBarcodeThroughThePin() = ExampleHostRun().use { run ->
        // the failure's sound plays
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        val client = run.walletWith("Girocard")
        val first = run.shownBarcode()
        // a merchant's token request, confirmed, and no word from the server after it: its page turns to the error
        val token = run.h.server.pushMerchantTokenRequest(client.id, "c1", 500, "Stadium Shop")
        val confirm = run.cell("c1").findViewById<View>(R.id.confirmButton)
        run.waitFor("token request page") { confirm.isShown }
        // its header is not the currency symbol
        assertEquals("", run.cell("c1").findViewById<TextView>(R.id.headerMessage).text.toString())
        confirm.performClick()
        run.waitFor("approved at the server") { synchronized(run.h.server) { client.merchantTokens[token] != "PENDING" } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        run.tap("Reload")
        run.renewedThroughThePin(client, first)
    }

    @Test
    fun aWarningTheServerPutsOnACardCoversItsBarcodeUntilTheUserHidesIt() = ExampleHostRun().use { run ->
        val client = run.walletWith("Girocard")
        run.shownBarcode()
        run.h.server.client(client.id).cards["c1"]!!.put("overlay", JSONObject().put("title", "New terms").put("body", "Read the new terms.")
            .put("type", "WARNING").put("primary_button", JSONObject().put("label", "Got it").put("action", "HIDE")))
        KoinContext.getKoin().get<CardRepository>().reloadCards()
        val overlay = run.overlay(run.cell("c1"), "New terms")
        assertFalse(run.barcode().isShown)
        overlay.findViewById<View>(R.id.overlayButtonPrimary).performClick()
        run.waitFor("barcode again") { !overlay.isShown && run.barcode().isShown }
    }

    @Test
    fun aCardTheServerHasNoCodesForShowsItsErrorWhoseTryAgainReloadsTheCards() = ExampleHostRun().use { run ->
        val client = run.walletWith("Girocard")
        run.shownBarcode()
        // the server opens no session for the card for now; the next unlock asks for a new code
        synchronized(run.h.server) { client.sessionsRefused.add("c1") }
        run.backToThePinLock()
        run.typePin("1234")
        run.overlay(run.cell("c1"), "No codes")
        assertFalse(run.barcode().isShown)
        val loads = { synchronized(run.h.server) { client.requests.count { it == "GET wallet" } } }
        val before = loads()
        synchronized(run.h.server) { client.sessionsRefused.clear() }
        run.tap("Try again")
        run.waitFor("cards reloaded and the code shown") { loads() > before && run.barcode().isShown }
    }

    @Test
    fun aSuspendedCardsDetailsLinkOpensItsPageInTheWebView() = ExampleHostRun().use { run ->
        run.walletWith("Girocard", "!Blocked")
        run.closeOnboardingSheets()
        run.forward()
        run.overlay(run.cell("c2"), "Card suspended").findViewById<View>(R.id.overlayButtonPrimary).performClick()
        run.waitFor("details page") { run.sheetPageLoaded(TokenServer.BASE_URL + "/web/portal?card=c2") }
    }

    @Test
    fun anOnboardingCardsContinueOpensItsPortalInTheWebView() = ExampleHostRun().use { run ->
        run.walletWith("Girocard", "?New card")
        run.closeOnboardingSheets()
        run.forward()
        run.overlay(run.cell("c2"), "Finish adding the card").findViewById<View>(R.id.overlayButtonPrimary).performClick()
        run.waitFor("the card's onboarding page") { run.sheetPageLoaded(TokenServer.BASE_URL + "/web/portal?card=c2") }
    }

    @Test
    fun anOnboardingCardsCancelRemovesTheCardAtTheServer() = ExampleHostRun().use { run ->
        val client = run.walletWith("Girocard", "?New card")
        run.forward()
        run.overlay(run.cell("c2"), "Finish adding the card").findViewById<View>(R.id.overlayButtonSecondary).performClick()
        run.tapDialogButton("Cancel card")
        run.waitFor("card removed at the server") { synchronized(run.h.server) { !client.cards.containsKey("c2") } }
        run.waitFor("the wallet without it") { run.pager()?.adapter?.itemCount == 1 }
    }
}

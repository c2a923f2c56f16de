package at.privatra.sdk.ui.example

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetFragment
import at.privatra.sdk.ui.features.card.BCUiCardFragment
import at.privatra.sdk.ui.features.card.cardcell.CardCellFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragment
import at.privatra.sdk.ui.presentation.views.barcode.BarcodeView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.token.TokenServer
import java.time.Duration

/**
 * The states a card's page shows in the wallet, from the example host, with the cards the token server replacement
 * holds: an active card's barcode that expires, a suspended card, a card still in onboarding.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostCardStatesTest {

    /** The server's cards c1, c2, ... named [names] ("!X": a suspended card X, "?X": one in onboarding), loaded. */
    private fun ExampleHostRun.walletWith(vararg names: String): TokenServer.Client {
        firstStart()
        val client = h.server.client(h.sdk.privaTraID)
        names.forEachIndexed { i, name ->
            val state = when (name[0]) { '!' -> "SUSPENDED"; '?' -> "ONBOARDING"; else -> "ACTIVE" }
            h.server.addCard(client.id, "c${i + 1}", state, name.trimStart('!', '?')).put("timestamp", i + 1)
        }
        backToThePinLock()
        typePin("1234")
        waitFor("the server's cards") { pager()?.adapter?.itemCount == names.size }
        return client
    }

    private fun ExampleHostRun.pager() = (screen as? BCUiPaymentFragment)?.view?.findViewById<ViewPager2>(R.id.viewPager)

    private fun Fragment.all(): List<Fragment> = childFragmentManager.fragments.flatMap { listOf(it) + it.all() }

    /** Every fragment the host shows, its sheets included. */
    private fun ExampleHostRun.all() = host.get().supportFragmentManager.fragments.flatMap { listOf(it) + it.all() }

    private fun ExampleHostRun.sheets() = all().filterIsInstance<BottomSheetFragment>().filter { it.dialog?.isShowing == true }

    /** The page of the card [cardId], once shown. */
    private fun ExampleHostRun.cell(cardId: String): View {
        fun cell() = (screen as? BCUiPaymentFragment)?.all()?.firstOrNull { it is CardCellFragment && it.arguments?.getString("EXTRA_CARD_ID") == cardId && it.view?.isShown == true }
        waitFor("card $cardId") { cell() != null }
        return cell()!!.requireView()
    }

    private fun ExampleHostRun.forward() = screen!!.childFragmentManager.fragments.filterIsInstance<BCUiCardFragment>().single()
        .requireView().findViewById<View>(R.id.forwardButton).performClick()

    /** The card's overlay once it shows [title]. */
    private fun ExampleHostRun.overlay(cell: View, title: String): View {
        val overlay = cell.findViewById<View>(R.id.cardOverlayView)
        waitFor("overlay $title") { overlay.isShown && overlay.findViewById<TextView>(R.id.overlayTitle).text.toString() == title }
        return overlay
    }

    /** Taps the button [title] of the message dialog the wallet shows. */
    private fun ExampleHostRun.tapDialogButton(title: String) {
        fun button() = screen!!.childFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull()?.dialog
            ?.takeIf { it.isShowing }?.window?.decorView?.touchables?.filterIsInstance<Button>()?.firstOrNull { it.text.toString() == title }
        waitFor("dialog button $title") { button() != null }
        button()!!.performClick()
    }

    @Test
    fun anActiveCardsBarcodeExpiresAfterItsLifetimeAndTheExpiredPageRenewsItThroughThePin() = ExampleHostRun().use { run ->
        val client = run.walletWith("Girocard")
        fun barcode() = run.cell("c1").findViewById<BarcodeView>(R.id.barcodeViewComponent)
        run.waitFor("barcode") { barcode().isShown && barcode().viewModel != null }
        val first = barcode().viewModel!!.longCode
        // four minutes pass with the barcode on the screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        run.h.waitUntil("expired page", 30_000) { "Your code has expired." in run.texts() }
        assertFalse(barcode().isShown)
        run.tap("Show a new code")
        run.waitFor("PIN lock") { run.screen is BCUiPinFragment && "Enter your PIN" in run.texts() }
        run.typePin("1234")
        run.waitFor("a new barcode") { run.screen is BCUiPaymentFragment && barcode().isShown && barcode().viewModel?.longCode.let { it != null && it != first } }
        assertFalse("Your code has expired." in run.texts())
        assertTrue(synchronized(run.h.server) { client.barcodes.contains(barcode().viewModel!!.longCode) })
    }

    @Test
    fun aSuspendedCardsDetailsLinkOpensItsPageInTheWebView() = ExampleHostRun().use { run ->
        run.walletWith("Girocard", "!Blocked")
        // the user closes the onboarding pages the empty wallet opened at the first start
        run.waitFor("onboarding sheets") { run.sheets().isNotEmpty() }
        while (run.sheets().isNotEmpty()) {
            val sheet = run.sheets().first()
            sheet.requireView().findViewById<View>(R.id.closeButton).performClick()
            run.waitFor("sheet closed") { sheet.dialog?.isShowing != true }
        }
        run.forward()
        run.overlay(run.cell("c2"), "Card suspended").findViewById<View>(R.id.overlayButtonPrimary).performClick()
        val details = TokenServer.BASE_URL + "/web/portal?card=c2"
        run.waitFor("details page") {
            run.sheets().flatMap { it.all() }.filterIsInstance<BCUiWebViewFragment>()
                .any { f -> f.view?.findViewById<WebView>(R.id.webView)?.let { shadowOf(it).lastLoadedUrl } == details }
        }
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

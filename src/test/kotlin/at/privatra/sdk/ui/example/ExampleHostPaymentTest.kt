/*
 * Robolectric tests that drive the example host through an ExampleHostRun and check the wallet's
 * cards, barcodes, payments and incoming payment links against the run's server at run.h.server.
 * Each test opens a run with use, seeds cards, orders or QR codes at the server, acts on the UI or
 * sends intents, then polls with waitFor until views or server records reach the expected state.
 * Server records are read inside synchronized(run.h.server), the same monitor the
 * loading-indicator test holds to keep the server from answering. The private extension helpers
 * find the card screen, its header and the payment page's icon.
 */
package at.privatra.sdk.ui.example

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.features.card.BCUiCardFragment
import at.privatra.sdk.ui.features.card.cardcell.CardCellFragment
import at.privatra.sdk.ui.features.genericchooser.GenericChooserFragment
import at.privatra.sdk.ui.features.loader.BCUiLoadingFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.views.barcode.BarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.CountDownLatch

/**
 * The wallet's jobs from the example host: the first start, then the cards the token server replacement holds, which
 * the wallet loads when the user comes back to the app and unlocks it.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostPaymentTest {

    /**
     * A getter rather than a stored value, so the CardRepository is fetched from Koin each time it
     * is read, during the test, and not when the test class is constructed.
     */
    private val cards get() = KoinContext.getKoin().get<CardRepository>()

    /** Back from the background, the PIN unlocks the wallet again. */
    private fun ExampleHostRun.unlockAgain() {
        backToThePinLock()
        // 1234 is the PIN every test here types to unlock once the first start is done.
        typePin("1234")
    }

    /**
     * Throws unless there is a screen holding exactly one BCUiCardFragment among its child
     * fragments.
     */
    private fun ExampleHostRun.cardScreen() = screen!!.childFragmentManager.fragments.filterIsInstance<BCUiCardFragment>().single()

    private fun ExampleHostRun.header() = cardScreen().requireView().findViewById<View>(R.id.cardHeader)

    /**
     * Yields null instead of throwing while the screen is not the payment fragment or the card
     * view does not exist yet, so waitFor can keep polling it.
     */
    private fun ExampleHostRun.headerTitle() = (screen as? BCUiPaymentFragment)?.let { cardScreen().view }
        ?.findViewById<View>(R.id.cardHeader)?.findViewById<TextView>(R.id.title)?.text?.toString()

    /**
     * Collects the text of every TextView that withDescendants yields for the given view; the
     * chooser check below matches card names against this list.
     */
    private fun texts(view: View): List<String> = view.withDescendants().filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun theEmptyWalletOffersToAddACardAndAfterTheUnlockShowsTheServersCardsWithHeaderAndBarcode() = ExampleHostRun().use { run ->
        run.firstStart()
        // Right after the first start the server holds no card, so the wallet shows its empty
        // state.
        run.waitFor("the empty wallet's card") { "Add your first card to pay with your phone." in run.texts() }
        // The server's client record is found by the SDK's privaTraID; its cards and barcodes are
        // what the checks below read.
        val client = run.h.server.client(run.h.sdk.privaTraID)
        // Timestamps 1 and 2 go with c1 and c2, and the header is expected to show Girocard, c1,
        // first.
        run.h.server.addCard(client.id, "c1", "ACTIVE", "Girocard").put("timestamp", 1)
        run.h.server.addCard(client.id, "c2", "ACTIVE", "Debit").put("timestamp", 2)
        // The cards were added after the first start, so they are expected to show only once the
        // relock and unlock load them.
        run.unlockAgain()
        run.waitFor("card header") { run.headerTitle() == "Girocard" }
        assertTrue(run.header().findViewById<View>(R.id.iconScanCode).isShown)
        assertTrue(run.header().findViewById<View>(R.id.iconSettings).isShown)
        assertFalse(run.header().findViewById<View>(R.id.iconWarning).isShown)
        val barcode = run.cell("c1").findViewById<BarcodeView>(R.id.barcodeViewComponent)
        run.waitFor("barcode") { barcode.isShown && barcode.viewModel != null }
        // The shown long code must be one the server issued to this client; the list is read under
        // the server's lock.
        assertTrue(synchronized(run.h.server) { client.barcodes.contains(barcode.viewModel!!.longCode) })
    }

    @Test
    fun pagingToTheNextCardMakesItTheCurrentCardOfTheHeader() = ExampleHostRun().use { run ->
        run.walletWith("Girocard", "Debit")
        run.waitFor("card header") { run.headerTitle() == "Girocard" }
        run.forward()
        run.waitFor("second card's header") { run.headerTitle() == "Debit" }
        // Paging one card forward also moves the repository's current card from c1 to c2.
        assertEquals("c2", cards.getCurrentCardId())
    }

    @Test
    fun aPushedPaymentConfirmedOnTheCardsPaymentPageIsApprovedAtTheServer() = ExampleHostRun().use { run ->
        // the payment's sounds play
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        // walletWith hands back the server's client, and the cards are named c1, c2 and so on in
        // the given order.
        val client = run.walletWith("Girocard")
        val cell = run.cell("c1")
        run.waitFor("barcode") { cell.findViewById<View>(R.id.barcodeContainer).isShown }
        val order = run.h.server.pushOrder(client.id, "c1", 1250, "Stadium Bar", false)
        val confirm = cell.findViewById<View>(R.id.confirmButton)
        // The pushed order turns the cell into its payment page, which hides the barcode.
        run.waitFor("payment page") { cell.findViewById<View>(R.id.paymentOverlayView).isShown && confirm.isShown }
        assertFalse(cell.findViewById<View>(R.id.barcodeContainer).isShown)
        // the currency symbol goes with the amount, not in the header; the merchant above the slider
        assertEquals("", cell.findViewById<TextView>(R.id.headerMessage).text.toString())
        val message = cell.findViewById<TextView>(R.id.messageText)
        run.waitFor("the merchant") { message.isShown && message.text.toString() == "Stadium Bar" }
        confirm.performClick()
        // The click must reach the server, which marks the order APPROVED; the state is polled
        // under the lock.
        run.waitFor("payment approved at the server") { synchronized(run.h.server) { order.state == "APPROVED" } }
        run.waitFor("confirmed page") { message.isShown && message.text.toString() == "Payment confirmed" && !confirm.isShown }
        // the server's word: the success page, whose reload shows the code again through the PIN
        run.h.server.push(client.id, "charge", charge("success", 1250, "Stadium Bar"))
        // The success page's icon is compared by the drawable resource it was created from.
        run.waitFor("success page") { run.pageIcon(cell) == R.drawable.bcui_ic_success }
        run.tap("Reload")
        // The reload goes back through the PIN lock, so the PIN is typed again before the barcode
        // returns.
        run.waitFor("PIN lock") { run.screen is BCUiPinFragment }
        run.typePin("1234")
        // The cell is looked up again after the reload, not taken from cell.
        val again = run.cell("c1")
        run.waitFor("barcode again") { again.findViewById<View>(R.id.barcodeContainer).isShown }
        // the next payment is approved too; the server's failure shows the error page
        val next = run.h.server.pushOrder(client.id, "c1", 300, "Stadium Bar", false)
        val nextConfirm = again.findViewById<View>(R.id.confirmButton)
        run.waitFor("next payment page") { nextConfirm.isShown }
        nextConfirm.performClick()
        run.waitFor("next payment approved at the server") { synchronized(run.h.server) { next.state == "APPROVED" } }
        run.h.server.push(client.id, "charge", charge("failure", 300, "Stadium Bar"))
        // After the approval the server pushes a failure charge, and the same page shows the error
        // icon.
        run.waitFor("error page") { run.pageIcon(again) == R.drawable.bcui_ic_error }
    }

    /** The icon the card's payment page shows, once it shows one. */
    private fun ExampleHostRun.pageIcon(cell: View) = cell.findViewById<ImageView>(R.id.messageImage).takeIf { it.isShown }
        ?.let { shadowOf(it.drawable)?.createdFromResId }

    @Test
    fun aPushedPaymentLocksThePagingAndItsCancelDeclinesItAtTheServer() = ExampleHostRun().use { run ->
        val client = run.walletWith("Girocard", "Debit")
        run.waitFor("barcode") { run.cell("c1").findViewById<View>(R.id.barcodeContainer).isShown }
        val order = run.h.server.pushOrder(client.id, "c1", 1250, "Stadium Bar", false)
        val cancel = run.cardScreen().requireView().findViewById<View>(R.id.cancelButton)
        run.waitFor("cancel offered") { cancel.isShown }
        // While the order is pending, the pager takes no swipes, so the user cannot page away from
        // the card being paid.
        assertFalse(run.pager()!!.isUserInputEnabled)
        cancel.performClick()
        // Any state other than PENDING counts as the cancel having reached the server.
        run.waitFor("payment declined at the server") { synchronized(run.h.server) { order.state != "PENDING" } }
        // After the cancel both the barcode and the paging come back.
        run.waitFor("barcode again, paging free") { run.cell("c1").findViewById<View>(R.id.barcodeContainer).isShown && run.pager()!!.isUserInputEnabled }
    }

    @Test
    fun aSuspendedCardShowsItsOverlayWhoseDeleteRemovesTheCardAtTheServer() = ExampleHostRun().use { run ->
        val client = run.walletWith("Girocard", "!Blocked")
        run.forward()
        val cell = run.cell("c2")
        val overlay = cell.findViewById<View>(R.id.cardOverlayView)
        run.waitFor("suspended overlay") { overlay.isShown && overlay.findViewById<TextView>(R.id.overlayTitle).text.toString() == "Card suspended" }
        assertFalse(cell.findViewById<View>(R.id.barcodeContainer).isShown)
        overlay.findViewById<View>(R.id.overlayButtonSecondary).performClick()
        // The overlay's button only opens a dialog; the card stays at the server until Delete is
        // tapped.
        assertTrue(synchronized(run.h.server) { client.cards.containsKey("c2") })
        run.tapDialogButton("Delete")
        run.waitFor("card removed at the server") { synchronized(run.h.server) { !client.cards.containsKey("c2") } }
    }

    @Test
    fun whileTheUnlockedWalletsBarcodesLoadTheCardShowsTheLoadingIndicator() = ExampleHostRun().use { run ->
        run.walletWith("Girocard")
        run.waitFor("barcode") { run.cell("c1").findViewById<View>(R.id.barcodeContainer).isShown }
        run.backToThePinLock()
        // the server answers no barcode until the indicator was seen
        val seen = CountDownLatch(1)
        val held = CountDownLatch(1)
        // The thread takes the server's monitor and keeps it until seen is counted down, so server
        // answers that need the monitor wait meanwhile.
        Thread { synchronized(run.h.server) { held.countDown(); seen.await() } }.start()
        // Waiting on held makes sure the monitor is taken before the PIN is typed; without it the
        // barcodes could load before the indicator shows.
        held.await()
        try {
            run.typePin("1234")
            run.waitFor("loading indicator") {
                run.screen is BCUiPaymentFragment && run.screen!!.all().any { f ->
                    f is CardCellFragment && f.view?.findViewById<View>(R.id.loadingContainerCardCell)?.isShown == true &&
                        f.childFragmentManager.findFragmentById(R.id.loadingContainerCardCell) is BCUiLoadingFragment
                }
            }
        } finally {
            // Released in finally so that a failed wait still frees the server thread and its
            // monitor.
            seen.countDown()
        }
        // With the monitor free, the held answers go through and the barcode follows.
        run.waitFor("barcode") { run.cell("c1").findViewById<View>(R.id.barcodeContainer).isShown }
    }

    @Test
    fun aPaymentRequestFromAnotherAppOffersThePayableCardsAndReturnsTheServersAnswerToThatApp() = ExampleHostRun().use { run ->
        run.firstStart()
        val client = run.h.server.client(run.h.sdk.privaTraID)
        run.h.server.addCard(client.id, "c1", "ACTIVE", "Girocard").put("timestamp", 1)
        run.h.server.addCard(client.id, "c2", "ACTIVE", "Debit").put("timestamp", 2)
        // The QR code QR-SHOP is set to ERROR with the message limit reached, which is expected to
        // come back in the error link.
        run.h.server.addQrCode("QR-SHOP", "ERROR", null, "Declined", "limit reached")
        // another app opens this one with its link: the system hands it to the running host
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("examplehost://payment-request?code=QR-SHOP&x-success=shop%3A%2F%2Fok&x-error=shop%3A%2F%2Ffailed"))
        // Checks that the host activity's intent filter accepts the link before the link is
        // delivered.
        assertTrue(run.host.get().packageManager.queryIntentActivities(link, 0).any { it.activityInfo.name == ExampleHostActivity::class.java.name })
        // The link goes to the already running host as a new intent, not to a new start.
        run.host.newIntent(link)
        run.unlockAgain()
        run.waitFor("chooser") { run.all().any { it is GenericChooserFragment && it.view?.isShown == true } }
        val chooser = run.all().filterIsInstance<GenericChooserFragment>().single()
        run.waitFor("payable cards") { texts(chooser.requireView()).containsAll(listOf("Girocard", "Debit")) }
        // Position 1 is Debit, the second payable card.
        chooser.requireView().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        run.waitFor("chosen card's header") { run.headerTitle() == "Debit" }
        run.waitFor("answer returned to the calling app") {
            // The error answer is the x-error link with the QR code's message appended as error,
            // its spaces encoded as %20.
            shadowOf(run.host.get()).peekNextStartedActivity()?.dataString == "shop://failed?error=limit%20reached"
        }
        // The payment is expected to be posted to the server exactly once.
        assertEquals(1, synchronized(run.h.server) { client.requests.count { it == "POST qr_code" } })
    }

    @Test
    fun aPaymentRequestFromAnotherAppWhoseCardCannotPayShowsTheNoPayableCardDialogWhoseCloseAnswersItsErrorLink() = ExampleHostRun().use { run ->
        run.firstStart()
        // A SUSPENDED card is expected to leave no card that can pay.
        run.h.server.addCard(run.h.sdk.privaTraID, "c1", "SUSPENDED", "Blocked")
        // Only an x-error link is given, and the link uses the host's own configured scheme.
        run.host.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${ExampleHostActivity.CONFIG.appScheme}://payment-request?code=QR-SHOP&x-error=shop%3A%2F%2Ffailed")))
        run.unlockAgain()
        run.tapDialogButton("Close")
        run.waitFor("answer returned to the calling app") {
            // The dialog's close answers the x-error link with the no-payable-card message as
            // error.
            shadowOf(run.host.get()).peekNextStartedActivity()?.dataString == "shop://failed?error=There%20is%20no%20card%20that%20can%20pay%20this%20request."
        }
    }
}

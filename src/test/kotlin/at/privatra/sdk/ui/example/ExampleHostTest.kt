package at.privatra.sdk.ui.example

import android.view.View
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.legal.BCUiLegalFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEventOnSkip
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragment
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeFragment
import at.privatra.sdk.ui.injection.KoinContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The jobs of the example host: what a user meets from the SDK's root screen, against the token server replacement. */
@RunWith(RobolectricTestRunner::class)
class ExampleHostTest {

    /** A fresh install: welcome, the terms, a new PIN, the server's tutorial; then the wallet. */
    private fun firstStart(run: ExampleHostRun) {
        assertTrue(run.screen is BCUiWelcomeFragment)
        run.tap("Continue")
        run.waitFor("terms") { run.screen is BCUiLegalFragment }
        assertNotNull(run.h.sdk.legal)
        run.tap("Accept")
        run.waitFor("PIN set-up") { run.screen is BCUiPinFragment && "Create your PIN" in run.texts() }
        run.typePin("1234")
        run.waitFor("repeat") { "Repeat your PIN" in run.texts() }
        run.typePin("1234")
        // no fingerprint for now
        run.tap("Skip")
        run.waitFor("tutorial") { run.screen is BCUiTutorialFragment && "Pay with your phone" in run.texts() }
        run.tap("Next")
        run.waitFor("the tutorial's second page") { "Keep it safe" in run.texts() }
        // the wallet is registered on the token server, and the accepted terms are not asked again
        assertEquals(BCSdkState.SDK_REGISTERED, run.h.sdk.state)
        assertNotNull(run.h.server.client(run.h.sdk.privaTraID))
        assertNull(run.h.sdk.legal)
        // the replacement server's tutorial has no skip button: the user leaves it as that button does
        KoinContext.getKoin().get<NotificationRepository>().post(BCUiTutorialEventOnSkip)
        run.waitFor("wallet") { run.screen is BCUiPaymentFragment }
    }

    @Test
    fun theFirstStartLeadsThroughWelcomeTermsAndPinSetUpToTheWallet() = ExampleHostRun().use(::firstStart)

    @Test
    fun backFromTheBackgroundThePinUnlocksTheWalletAndAWrongOneIsCounted() = ExampleHostRun().use { run ->
        firstStart(run)
        run.backgroundAndBack()
        run.waitFor("PIN lock") { run.screen is BCUiPinFragment && "Enter your PIN" in run.texts() }
        run.typePin("1111")
        run.waitFor("wrong PIN") { "Wrong PIN, try again" in run.texts() }
        assertEquals(1, run.h.sdk.numOfFailedUnlocks)
        run.typePin("1234")
        run.waitFor("wallet") { run.h.sdk.isUnlocked && run.screen is BCUiPaymentFragment }
    }

    /** A settings row takes the tap, not its title. */
    private fun tapRow(title: String) {
        var row: View = ArrayList<View>().also { ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(it, title, View.FIND_VIEWS_WITH_TEXT) }.first()
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
    }

    @Test
    fun theLockScreensSettingsButtonOpensTheSheetWithTheLockedItemsAndItsLegalLinkOpensThePage() = ExampleHostRun().use { run ->
        firstStart(run)
        run.backgroundAndBack()
        run.waitFor("PIN lock") { run.screen is BCUiPinFragment && "Enter your PIN" in run.texts() }
        run.screen!!.requireView().findViewById<View>(R.id.settingsButton).performClick()
        run.waitFor("settings sheet") { "Reset app" in run.texts() }
        // while locked the sheet offers no toggles and no PIN change
        assertFalse("Sound" in run.texts() || "Change PIN" in run.texts())
        // the legal link opens its page in the sheet
        tapRow("Terms of use")
        run.waitFor("the legal page") {
            run.host.get().supportFragmentManager.fragments.first { it is BCUiPrivatraFragment }.childFragmentManager
                .fragments.any { sheet -> sheet.childFragmentManager.fragments.any { it is BCUiWebViewFragment } }
        }
    }
}

package at.privatra.sdk.ui.example

import android.view.View
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.legal.BCUiLegalFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEventOnSkip
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragment
import at.privatra.sdk.ui.injection.KoinContext
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The settings sheet of the example host. The wallet's card header hands its settings icon to the host
 * (PrivaTraUI.onSettingsButtonTap, which the example host leaves unset); the SDK opens the sheet from the PIN lock.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostSettingsTest {

    /** ExampleHostTest's first start (private there): welcome, terms, a new PIN, the tutorial; then the wallet. */
    private fun firstStart(run: ExampleHostRun) {
        run.tap("Continue")
        run.waitFor("terms") { run.screen is BCUiLegalFragment }
        run.tap("Accept")
        run.waitFor("PIN set-up") { run.screen is BCUiPinFragment && "Create your PIN" in run.texts() }
        run.typePin("1234")
        run.waitFor("repeat") { "Repeat your PIN" in run.texts() }
        run.typePin("1234")
        run.tap("Skip")
        run.waitFor("tutorial") { run.screen is BCUiTutorialFragment }
        KoinContext.getKoin().get<NotificationRepository>().post(BCUiTutorialEventOnSkip)
        run.waitFor("wallet") { run.screen is BCUiPaymentFragment }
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

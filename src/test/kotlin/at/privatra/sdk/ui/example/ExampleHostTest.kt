package at.privatra.sdk.ui.example

import android.view.View
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragment
import at.privatra.sdk.ui.injection.KoinContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs of the example host: what a user meets from the SDK's root screen, against the token server replacement. */
@RunWith(RobolectricTestRunner::class)
class ExampleHostTest {

    /** The shown bottom sheets. */
    private fun ExampleHostRun.sheets(): List<BottomSheetFragment> {
        fun all(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap(::all)
        return host.get().supportFragmentManager.fragments.flatMap(::all).filterIsInstance<BottomSheetFragment>().filter { it.dialog?.isShowing == true }
    }

    @Test
    fun theFirstStartLeadsThroughWelcomeTermsAndPinSetUpToTheWalletAndItsOnboardingPageInOneSheet() = ExampleHostRun().use { run ->
        val asks = KoinContext.getKoin().get<NotificationRepository>().navigationEvent.test()
        run.firstStart()
        // no card yet: the end of the tutorial and the empty wallet each ask for the onboarding page, which opens once
        run.waitFor("both onboarding asks") { asks.values().size == 2 && run.sheets().isNotEmpty() }
        var turns = 0
        run.waitFor("the second ask's way to the sheet") { ++turns > 10 }
        assertEquals(1, run.sheets().size)
    }

    @Test
    fun backFromTheBackgroundThePinUnlocksTheWalletAndAWrongOneIsCounted() = ExampleHostRun().use { run ->
        run.firstStart()
        run.backToThePinLock()
        run.typePin("1111")
        run.waitFor("wrong PIN") { "Wrong PIN, try again" in run.texts() }
        assertEquals(1, run.h.sdk.numOfFailedUnlocks)
        run.typePin("1234")
        run.waitFor("wallet") { run.h.sdk.isUnlocked && run.screen is BCUiPaymentFragment }
    }

    @Test
    fun theLockScreensSettingsButtonOpensTheSheetWithTheLockedItemsAndItsLegalLinkOpensThePage() = ExampleHostRun().use { run ->
        run.firstStart()
        run.backToThePinLock()
        run.screen!!.requireView().findViewById<View>(R.id.settingsButton).performClick()
        run.waitFor("settings sheet") { "Reset app" in run.texts() }
        // while locked the sheet offers no toggles and no PIN change
        assertFalse("Sound" in run.texts() || "Change PIN" in run.texts())
        // the legal link opens its page in the sheet
        run.tapRow("Terms of use")
        run.waitFor("the legal page") {
            run.host.get().supportFragmentManager.fragments.first { it is BCUiPrivatraFragment }.childFragmentManager
                .fragments.any { sheet -> sheet.childFragmentManager.fragments.any { it is BCUiWebViewFragment } }
        }
    }
}

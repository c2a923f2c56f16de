package at.privatra.sdk.ui.example

import android.view.View
import android.webkit.WebView
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment
import at.privatra.sdk.ui.features.settings.BCUiSettingsFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragment
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** The PIN jobs of the example host past the first unlock: biometric unlock, the PIN change, forgot PIN and the attempt limit. */
@RunWith(RobolectricTestRunner::class)
class ExampleHostPinTest {

    @Test
    fun withTheFingerprintTakenAtTheSetUpTheWalletUnlocksAfterTheBackgroundWithoutThePin() = ExampleHostRun().use { run ->
        run.firstStart(fingerprint = true)
        run.backgroundAndBack()
        // the PIN screen asks the system's prompt first; the finger unlocks
        run.waitFor("the prompt") { run.screen is BCUiPinFragment && ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        run.waitFor("wallet") { run.h.sdk.isUnlocked && run.screen is BCUiPaymentFragment }
        assertEquals(0, run.h.sdk.numOfFailedUnlocks)
    }

    @Test
    fun theChangePinItemAsksTheOldPinThenTheNewOneTwiceAndTheNewOneUnlocksAfterTheBackground() = ExampleHostRun().use { run ->
        run.firstStart()
        run.openSettings()
        run.tapScreenRow("Change PIN")
        // the SDK's root opens the PIN screen in its change mode
        run.waitFor("the old PIN asked") { run.screen is BCUiPinFragment && "Enter your PIN" in run.texts() }
        run.typePin("1234")
        run.waitFor("new PIN") { "Create your PIN" in run.texts() }
        run.typePin("5678")
        run.waitFor("repeat") { "Repeat your PIN" in run.texts() }
        run.typePin("5678")
        run.waitFor("back in the settings") { run.screen is BCUiSettingsFragment }

        run.backToThePinLock()
        run.typePin("1234")
        run.waitFor("the old PIN refused") { run.h.sdk.numOfFailedUnlocks == 1 }
        run.typePin("5678")
        run.waitFor("wallet") { run.h.sdk.isUnlocked && run.screen is BCUiPaymentFragment }
    }

    /** The address the web view in an open sheet of the root screen loaded. */
    private fun ExampleHostRun.sheetPage(): String? {
        return host.get().supportFragmentManager.fragments.first { it is BCUiPrivatraFragment }.childFragmentManager.fragments
            .flatMap { it.childFragmentManager.fragments }.filterIsInstance<BCUiWebViewFragment>()
            .firstNotNullOfOrNull { it.view?.withDescendants()?.filterIsInstance<WebView>()?.firstOrNull() }?.let { shadowOf(it).lastLoadedUrl }
    }

    @Test
    fun forgotPinOpensItsPageAndTheFifthWrongPinResetsTheWalletAndTheAppStartsAgainAtTheWelcome() = ExampleHostRun().use { run ->
        run.firstStart()
        run.backToThePinLock()
        run.tap("Forgot PIN?")
        run.waitFor("the forgot-PIN page") { run.sheetPage() == "http://localhost/forgot-pin" }
        val titles = listOf("Wrong PIN, try again", "Wrong PIN, try again", "Wrong PIN: two tries left", "Wrong PIN: last try")
        titles.forEachIndexed { i, title ->
            run.typePin("1111")
            run.waitFor("wrong PIN ${i + 1}") { run.h.sdk.numOfFailedUnlocks == i + 1 && title in run.texts() }
        }
        run.typePin("1111")
        // the SDK resets the wallet (locally: locked, it has no JWT for the server's delete) and tells the user
        run.waitFor("reset") { "App reset" in run.texts() }
        assertEquals(BCSdkState.SDK_NEW, run.h.sdk.state)
        run.tap("Close")
        run.waitFor("welcome") { run.screen is BCUiWelcomeFragment }
    }
}

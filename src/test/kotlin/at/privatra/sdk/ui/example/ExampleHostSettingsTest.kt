/*
 * Drives the wallet's settings screen from the example host, each test on a fresh install in its
 * own ExampleHostRun that use() closes afterwards. The tests open settings from the card header,
 * then check what the taps change in the UserRepository single, the SDK state and the token
 * server. tapInDialog finds a button in the latest Robolectric dialog and climbs to the view that
 * holds the click listener.
 */
package at.privatra.sdk.ui.example

import android.view.View
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeFragment
import at.privatra.sdk.ui.injection.KoinContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

/** The wallet's settings from the example host: the card header's settings icon, which the host answers. */
@RunWith(RobolectricTestRunner::class)
class ExampleHostSettingsTest {

    /** Taps a button of the dialog on top. */
    private fun ExampleHostRun.tapInDialog(text: String) {
        // texts() also holds the activity window's texts, so the wait also needs the latest dialog
        // to be showing.
        waitFor(text) { ShadowDialog.getLatestDialog()?.isShowing == true && text in texts() }
        // the button comes after a title of the same text
        var button: View = ArrayList<View>().also { ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.last()
        // Climbs from the text view to the nearest ancestor with a click listener, as tapRow does.
        while (!button.hasOnClickListeners()) button = button.parent as View
        button.performClick()
    }

    @Test
    fun theUnlockedSettingsTurnSoundAndVibrationOffForThePaymentFeedbackAndTheFingerprintOffForTheNextUnlock() = ExampleHostRun().use { run ->
        run.firstStart(fingerprint = true)
        // Both settings start on, so each row's tap is seen as its value turning false on this
        // same object.
        val user = KoinContext.getKoin().get<UserRepository>().apply { canPlaySound = true; canVibrate = true }
        run.openSettings()
        run.tapScreenRow("Sound")
        run.waitFor("sound off") { !user.canPlaySound }
        assertTrue(user.canVibrate)
        run.tapScreenRow("Vibration")
        run.waitFor("vibration off") { !user.canVibrate }
        assertTrue(user.useBiometrics)
        run.tapScreenRow("Unlock with fingerprint")
        run.waitFor("fingerprint off") { !user.useBiometrics }
        // the next unlock offers no fingerprint prompt: the PIN unlocks
        run.backToThePinLock()
        // waitFor sleeps 20 ms before each check, so counting past 10 gives the PIN screen about
        // eleven turns to raise a fingerprint prompt before the null check.
        var turns = 0
        run.waitFor("the PIN screen's start") { ++turns > 10 }
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        run.typePin("1234")
        run.waitFor("wallet") { run.h.sdk.isUnlocked && run.screen is BCUiPaymentFragment }
    }

    @Test
    fun aRotationOnTheSettingsScreenRestoresItAndShowsTheFirstView() = ExampleHostRun().use { run ->
        run.firstStart()
        run.openSettings()
        // After recreation the test expects the PIN lock, not the settings screen.
        run.host.recreate()
        run.waitFor("the PIN lock") { run.screen is BCUiPinFragment && "Enter your PIN" in run.texts() }
    }

    @Test
    fun theResetItemAsksThenDeletesTheWalletAtTheServerAndTheSdkStartsAfresh() = ExampleHostRun().use { run ->
        run.firstStart()
        val id = run.h.sdk.privaTraID
        // Sound starts off, so the assertion after the reset shows the setting back at true.
        val user = KoinContext.getKoin().get<UserRepository>().apply { canPlaySound = false }
        run.openSettings()
        run.tapScreenRow("Reset app")
        run.waitFor("the confirm dialog") { "Reset the app?" in run.texts() }
        // nothing is reset before the user confirms
        assertEquals(BCSdkState.SDK_REGISTERED, run.h.sdk.state)
        // The row and the confirm button share this text; tapInDialog searches only the dialog's
        // window and takes the last match.
        run.tapInDialog("Reset app")
        run.waitFor("reset done") { "App reset" in run.texts() }
        // The token server no longer knows the old wallet's ID.
        assertNull(run.h.server.client(id))
        assertEquals(BCSdkState.SDK_NEW, run.h.sdk.state)
        // the user's settings are forgotten too
        assertTrue(user.canPlaySound)
        run.tapInDialog("Close")
        run.waitFor("welcome") { run.screen is BCUiWelcomeFragment }
        assertFalse(run.h.sdk.isUnlocked)
    }
}

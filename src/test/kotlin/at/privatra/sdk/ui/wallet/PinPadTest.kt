/*
 * Drives PrivaTraNumberPad by clicking its buttons in a Robolectric activity, then reads back its
 * title and the PINs it reports. startPad builds the pad and sets it as the content view. It
 * records each PIN passed to the callback as "setup" or "verify" followed by the digits, and
 * starts at four digits. Each test puts the pad into setup or enter mode before typing.
 */
package at.privatra.sdk.ui.wallet

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import at.privatra.sdk.ui.PrivaTraNumberPad
import at.privatra.sdk.ui.PrivaTraNumberPad.BCNumberPadEnterPinMode
import at.privatra.sdk.ui.PrivaTraNumberPad.BCNumberPadPinLength
import at.privatra.sdk.ui.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The PIN pad of the old wallet: set up, confirm, verify. */
@RunWith(RobolectricTestRunner::class)
class PinPadTest {

    /**
     * Callbacks are recorded in order with their kind, so one list shows which callback fired and
     * with which digits.
     */
    private val pins = mutableListOf<String>()
    private lateinit var pad: PrivaTraNumberPad

    @Before
    fun startPad() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        pad = PrivaTraNumberPad(activity)
        activity.setContentView(pad)
        pad.setNumberPadCallback(object : PrivaTraNumberPad.BCNumberPadCallback {
            override fun onEnteredPin(pin: ByteArray) { pins += "verify ${String(pin)}" }
            override fun onSetupPin(pin: ByteArray) { pins += "setup ${String(pin)}" }
            override fun onFingerprintClicked() {}
            override fun onShowTermsClicked() {}
            override fun showUrl(url: String) {}
        })
        pad.setNumberOfCodePoints(BCNumberPadPinLength.DIGITS_4)
    }

    /**
     * Resolves an R.id field by name through reflection, so button ids can be built from
     * characters.
     */
    private fun click(name: String) = pad.findViewById<View>(R.id::class.java.getField(name).getInt(null)).performClick()

    /**
     * One click per character, on the button whose name ends with that character; for example,
     * "12" clicks button_1, then button_2.
     */
    private fun type(digits: String) = digits.forEach { click("view_numberpad_pin_code_button_$it") }

    private fun title() = pad.findViewById<TextView>(R.id.view_numberpad_title).text.toString()

    @Test
    fun setUpAndConfirmReportTheNewPin() {
        pad.setupPin()
        assertEquals("Choose a PIN", title())
        type("1234")
        assertEquals("Confirm your PIN", title())
        type("1234")
        // One setup report, after the matching confirmation; the first entry reported nothing.
        assertEquals(listOf("setup 1234"), pins)
    }

    @Test
    fun aConfirmationThatDiffersStartsTheSetUpAgainAndTheDigitsButtonSwitchesToSix() {
        pad.setupPin()
        type("1234")
        type("1243")
        // A differing confirmation sends the pad back to choosing and reports nothing.
        assertEquals("Wrong PIN, try again", title())
        assertEquals(emptyList<String>(), pins)

        // After this click an entry completes only at six digits.
        click("view_numberpad_pin_code_button_digits")
        type("123456")
        type("123456")
        assertEquals(listOf("setup 123456"), pins)
    }

    @Test
    fun verifyPassesEveryCompleteEntryOnAndDeleteDropsTheLastDigit() {
        pad.enterPin(BCNumberPadEnterPinMode.ENTER_PIN_MODE_CURRENT)
        assertEquals("Enter your PIN", title())
        type("12")
        click("view_numberpad_pin_code_button_delete")
        type("345")
        // Delete removed the 2, so 1 followed by 345 completes the four digits: 1345.
        assertEquals(listOf("verify 1345"), pins)

        pad.showWrongPin()
        assertEquals("Wrong PIN, try again", title())
        type("9876")
        // After showWrongPin the pad takes a new entry and reports it as well.
        assertEquals(listOf("verify 1345", "verify 9876"), pins)
    }
}

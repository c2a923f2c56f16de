package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.Pin4
import at.privatra.sdk.ui.business.models.PinLength
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeIO
import nd.a_2
import ud.n
import yb.b
import yb.d_2
import java.util.LinkedList

class NumberPadViewModel(
    private var pinLength: PinLength = Pin4,
    biometricsEnabled: Boolean = false,
) : KoinComponent {

    private val disposables = a_2()
    private val notificationRepository: NotificationRepository by lazy { getKoin().get() }

    private val digits = LinkedList<Byte>()

    val pin = b.j("".toByteArray())
    val pinValid = b.j(false)
    /**
     * This starts at Pin4's length whatever pinLength is passed in.
     */
    val numberOfDots = b.j(Pin4.length)
    val reset = d_2<Boolean>()
    val shake = d_2<Boolean>()

    /** Represents buttons of the number pad **/
    val button0 = CircleButtonModel(
        title = "0",
        colorRes = R.color.privatra_blue,
        action = { add("0") }
    )
    val button1 = CircleButtonModel(
        title = "1",
        colorRes = R.color.privatra_blue,
        action = { add("1") }
    )
    val button2 = CircleButtonModel(
        title = "2",
        colorRes = R.color.privatra_blue,
        action = { add("2") }
    )
    val button3 = CircleButtonModel(
        title = "3",
        colorRes = R.color.privatra_blue,
        action = { add("3") }
    )
    val button4 = CircleButtonModel(
        title = "4",
        colorRes = R.color.privatra_blue,
        action = { add("4") }
    )
    val button5 = CircleButtonModel(
        title = "5",
        colorRes = R.color.privatra_blue,
        action = { add("5") }
    )
    val button6 = CircleButtonModel(
        title = "6",
        colorRes = R.color.privatra_blue,
        action = { add("6") }
    )
    val button7 = CircleButtonModel(
        title = "7",
        colorRes = R.color.privatra_blue,
        action = { add("7") }
    )
    val button8 = CircleButtonModel(
        title = "8",
        colorRes = R.color.privatra_blue,
        action = { add("8") }
    )
    val button9 = CircleButtonModel(
        title = "9",
        colorRes = R.color.privatra_blue,
        action = { add("9") }
    )

    val buttonClear = CircleButtonModel(
        colorRes = R.color.privatra_blue,
        iconRes = R.drawable.bcui_ic_delete,
        action = { clear() }
    )

    val buttonBiometrics = CircleButtonModel(
        colorRes = R.color.privatra_blue,
        iconRes = R.drawable.bcui_ic_biometrics,
        action = { biometrics() }
    )

    init {
        // The button is hidden unless biometrics are enabled at construction.
        buttonBiometrics.isHidden.accept(!biometricsEnabled)
        // This watches the pin's byte count; a count of 0 forces pinValid to false.
        n(pin, { bytes: ByteArray -> bytes.size }, 1)
            .subscribeIO { size -> if (size == 0) pinValid.accept(false) }
            .apply { disposables.a(this) }
        reset
            .subscribeIO {
                // Clearing and then notifying emits an empty pin and a false validity.
                digits.clear()
                notifyPinChanged()
            }
            .apply { disposables.a(this) }
    }

    private fun add(digit: String) {
        // Input beyond pinLength is ignored, so the pin never holds more than pinLength.length
        // digits.
        if (digits.size < pinLength.length) {
            // Stores the first byte of the digit's encoding
            digits.addLast(digit.toByteArray().first())
            notifyPinChanged()
        }
    }

    private fun clear() {
        // Clearing an empty pin does nothing and emits no change.
        if (digits.size > 0) {
            digits.removeLast()
            notifyPinChanged()
        }
    }

    private fun biometrics() {
        notificationRepository.post(BCUiPinViewEventOnBiometrics)
    }

    private fun notifyPinChanged() {
        // Each call emits a new array, so later edits never change a pin that was already emitted.
        pin.accept(digits.toByteArray())
        // The pin is valid only at exactly pinLength digits; with Pin4, the third digit emits
        // false and the fourth emits true.
        pinValid.accept(digits.size == pinLength.length)
    }

    fun dispose() {
        disposables.dispose()
    }

    /**
     * NumberPad reads this when the pin emits, to decide how many bubbles to select.
     */
    val numberOfFilledDots: Int
        get() = digits.size

}

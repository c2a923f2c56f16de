/*
 * Holds the digits of a PIN entry and publishes them to the pad view through relays. Digit buttons
 * append one byte each up to the current length, and the clear button removes the last one. Every
 * change emits the full byte array together with whether the entry is complete. The reset relay
 * replaces the length, dot count and digits in one step, while shake carries no state and only
 * asks the view to animate. The synchronized add and clear methods and the reset handler share
 * this object's monitor, so their updates to digits never interleave.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.Pin4
import at.privatra.sdk.ui.business.models.PinLength
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeIO
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.disposables.CompositeDisposable
import java.util.LinkedList

internal class NumberPadViewModel(
    private var pinLength: PinLength = Pin4,
    biometricsEnabled: Boolean = false,
) : KoinComponent {

    private val disposables = CompositeDisposable()
    private val notificationRepository: NotificationRepository by lazy { getKoin().get() }

    /**
     * Holds one byte per typed digit. Its size is both the filled-dot count and the value compared
     * against pinLength.
     */
    private val digits = LinkedList<Byte>()

    val pin: BehaviorRelay<ByteArray> = BehaviorRelay.createDefault("".toByteArray())
    val pinValid: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    /**
     * This starts at the length of the pinLength passed in.
     */
    val numberOfDots: BehaviorRelay<Int> = BehaviorRelay.createDefault(pinLength.length)
    /**
     * Takes the PIN length the pad starts again with.
     */
    val reset: PublishRelay<Int> = PublishRelay.create()
    /**
     * Emissions are not stored, so only subscribers present at that moment see a shake.
     */
    val shake: PublishRelay<Unit> = PublishRelay.create()

    /** Represents buttons of the number pad **/
    val button0 = CircleButtonModel(
        title = "0",
        tint = R.color.privatra_blue,
        action = { add("0") }
    )
    val button1 = CircleButtonModel(
        title = "1",
        tint = R.color.privatra_blue,
        action = { add("1") }
    )
    val button2 = CircleButtonModel(
        title = "2",
        tint = R.color.privatra_blue,
        action = { add("2") }
    )
    val button3 = CircleButtonModel(
        title = "3",
        tint = R.color.privatra_blue,
        action = { add("3") }
    )
    val button4 = CircleButtonModel(
        title = "4",
        tint = R.color.privatra_blue,
        action = { add("4") }
    )
    val button5 = CircleButtonModel(
        title = "5",
        tint = R.color.privatra_blue,
        action = { add("5") }
    )
    val button6 = CircleButtonModel(
        title = "6",
        tint = R.color.privatra_blue,
        action = { add("6") }
    )
    val button7 = CircleButtonModel(
        title = "7",
        tint = R.color.privatra_blue,
        action = { add("7") }
    )
    val button8 = CircleButtonModel(
        title = "8",
        tint = R.color.privatra_blue,
        action = { add("8") }
    )
    val button9 = CircleButtonModel(
        title = "9",
        tint = R.color.privatra_blue,
        action = { add("9") }
    )

    val buttonClear = CircleButtonModel(
        tint = R.color.privatra_blue,
        iconRes = R.drawable.bcui_ic_delete,
        action = { clear() }
    )

    val buttonBiometrics = CircleButtonModel(
        tint = R.color.privatra_blue,
        iconRes = R.drawable.bcui_ic_biometrics,
        action = { biometrics() }
    )

    init {
        // The biometrics button starts hidden unless biometricsEnabled was passed as true.
        buttonBiometrics.isHidden.accept(!biometricsEnabled)
        // Forces validity back to false whenever an empty pin is published, independent of the
        // length check in notifyPinChanged.
        pin.map { bytes: ByteArray -> bytes.size }
            .subscribeIO { size -> if (size == 0) pinValid.accept(false) }
            .apply { disposables.add(this) }
        reset
            .subscribeIO { digitsLength ->
                // The length, dot count and entered digits are reset together; clearing and then
                // notifying emits an empty pin and a false validity.
                synchronized(this) {
                    pinLength = PinLength.initialize(digitsLength)
                    numberOfDots.accept(digitsLength)
                    digits.clear()
                    notifyPinChanged()
                }
            }
            .apply { disposables.add(this) }
    }

    @Synchronized
    private fun add(digit: String) {
        // With a length of 4, a fifth press is ignored and nothing is emitted. The digit "7" is
        // stored as its ASCII code, 55.
        if (digits.size < pinLength.length) {
            // Stores the first byte of the digit's encoding
            digits.addLast(digit.toByteArray().first())
            notifyPinChanged()
        }
    }

    @Synchronized
    private fun clear() {
        // On an empty entry, the press is ignored and no change is emitted.
        if (digits.size > 0) {
            digits.removeLast()
            notifyPinChanged()
        }
    }

    private fun biometrics() {
        // Only posts an event; no digits or relays change here.
        notificationRepository.post(BCUiPinViewEventOnBiometrics)
    }

    private fun notifyPinChanged() {
        // toByteArray builds a new array from the list, so each subscriber gets a snapshot that
        // later presses do not alter.
        pin.accept(digits.toByteArray())
        // Validity is true only when the count equals the length exactly, for example 4 of 4.
        pinValid.accept(digits.size == pinLength.length)
    }

    fun dispose() {
        disposables.dispose()
    }

    /**
     * NumberPad reads this to decide how many bubbles to mark after each pin emission.
     */
    val numberOfFilledDots: Int
        get() = digits.size

}

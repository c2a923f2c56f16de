/*
 * Runs a create-then-confirm PIN flow on top of a NumberPadViewModel. A completed first entry is
 * stored, and the mode moves to CONFIRM. A completed second entry is compared byte by byte: a
 * match hands the bytes to onPinEntered, while a mismatch moves to ERROR, shakes the pad and
 * returns to SETUP after one second. Each mode change sets the title, message and button text on
 * the inherited relays and resets the pad to the current PIN length.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.Pin4
import at.privatra.sdk.ui.business.models.PinLength
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeIO
import com.jakewharton.rxrelay2.BehaviorRelay
import java.util.Timer
import kotlin.concurrent.schedule

internal class PinSetupViewModel(
    private val isSetupFlow: Boolean,
    transparent: Boolean,
) : PinViewModel(transparent), KoinComponent {

    enum class Mode {
        SETUP,
        CONFIRM,
        ERROR,
    }

    /**
     * Holds the first entry between SETUP and the outcome of CONFIRM. It is cleared on success, on
     * a mismatch and on buttonAction.
     */
    private var pinBytes: ByteArray? = null

    private val modeSubject: BehaviorRelay<Mode> = BehaviorRelay.createDefault(Mode.SETUP)

    override val numberPadViewModel: NumberPadViewModel = NumberPadViewModel(Pin4)

    private val pinLengthSubject: BehaviorRelay<PinLength> = BehaviorRelay.createDefault(Pin4)
    private val notificationRepository: NotificationRepository by lazy { getKoin().get() }

    private val currentPinLength: Int
        get() = (pinLengthSubject.value ?: Pin4).length

    init {
        buttonTextButtonVisibility.accept(false)
        // The relay's default SETUP is delivered on subscription, so the setup texts are set
        // during construction. distinctUntilChanged skips repeats of the current mode.
        disposables.add(
            modeSubject.distinctUntilChanged().subscribeIO { mode ->
                when (mode) {
                    Mode.SETUP -> {
                        title.accept(R.string.bcui_pin_create)
                        message.accept(R.string.bcui_pin_tip_create)
                        buttonText.accept(R.string.bcui_button_pin_continue)
                        numberPadViewModel.reset.accept(currentPinLength)
                    }
                    Mode.CONFIRM -> {
                        title.accept(R.string.bcui_pin_repeat)
                        message.accept(R.string.bcui_pin_tip_create)
                        buttonText.accept(R.string.bcui_button_pin_confirm)
                        numberPadViewModel.reset.accept(currentPinLength)
                    }
                    Mode.ERROR -> {
                        title.accept(R.string.bcui_modal_error_pin_title)
                        message.accept(R.string.bcui_modal_error_pin_description)
                        // The title turns red only here, and the timer below restores it to blue.
                        titleColor.accept(R.color.bcui_red)
                        numberPadViewModel.reset.accept(currentPinLength)
                        numberPadViewModel.shake.accept(Unit)
                    }
                }
            }
        )
        disposables.add(
            pinLengthSubject.distinctUntilChanged().subscribeIO {
                numberPadViewModel.numberOfDots.accept(currentPinLength)
                resetFlow()
            }
        )
        buttonAction
            .subscribeIO {
                pinBytes = null
                // If the mode is already SETUP, distinctUntilChanged drops this emission, so only
                // pinBytes is cleared and the pad keeps its digits.
                modeSubject.accept(Mode.SETUP)
            }
            .apply { disposables.add(this) }
        buttonShowPinInfoAction
            .subscribeIO { notificationRepository.post(BCUiPinViewEventOnShowPinInfo) }
            .apply { disposables.add(this) }
        // Reacts once per completed entry. The reset that follows emits false, which re-arms the
        // filter for the next full entry.
        numberPadViewModel.pinValid.distinctUntilChanged().filter { pinValid: Boolean -> pinValid }
            .subscribeIO {
                when (modeSubject.value) {
                    Mode.SETUP -> {
                        // Saved before switching mode, because the CONFIRM handler resets the pad
                        // and pin would then hold no digits.
                        pinBytes = numberPadViewModel.pin.value
                        modeSubject.accept(Mode.CONFIRM)
                    }
                    Mode.ERROR -> {
                        // A full entry typed while the error is showing is discarded.
                        numberPadViewModel.reset.accept(currentPinLength)
                    }
                    Mode.CONFIRM -> {
                        val password = pinBytes
                        val pinCurrent = numberPadViewModel.pin.value

                        // contentEquals compares contents, so two entries of 1234 match even
                        // though they are different arrays.
                        if (password != null && pinCurrent != null && password contentEquals pinCurrent) {
                            pinBytes = null
                            onPinEntered?.invoke(pinCurrent)
                        } else {
                            modeSubject.accept(Mode.ERROR)
                            pinBytes = null
                            // Returns to the setup step after the error has been shown
                            Timer().schedule(1000L) {
                                // Skips the switch if the mode has left ERROR during the delay.
                                if (modeSubject.value == Mode.ERROR) {
                                    modeSubject.accept(Mode.SETUP)
                                    titleColor.accept(R.color.privatra_blue)
                                }
                            }
                        }
                    }
                    else -> Unit
                }
            }
            .apply { disposables.add(this) }
    }

    private fun resetFlow() {
        modeSubject.accept(Mode.SETUP)
        // This explicit reset clears the pad even when the mode was already SETUP and the mode
        // handler therefore did not run.
        numberPadViewModel.reset.accept(currentPinLength)
        buttonEnabled.accept(false)
    }

}

/*
 * Drives the PIN setup screen through the SETUP, CONFIRM and ERROR modes, where each mode sets the
 * title text and button visibility. onPinEntered stores the first entry, switches to CONFIRM and
 * compares the second entry against it. A mismatch clears the stored bytes, switches to ERROR,
 * resets and shakes the pad, and schedules pinResetTask after two seconds. togglePinLength swaps
 * between Pin4 and Pin6 and resets the pad to the new length.
 */
package app.pin

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.Pin4
import at.privatra.sdk.ui.business.models.Pin6
import at.privatra.sdk.ui.business.models.PinLength
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnShowPinInfo
import at.privatra.sdk.ui.features.pin.PinSetupViewModel
import at.privatra.sdk.ui.features.pin.PinSetupViewModel.Mode
import java.util.Timer

fun PinSetupViewModel.onModeChanged(mode: Mode) {
            title.accept(
                when (mode) {
                    Mode.SETUP -> R.string.bcui_pinview_setupPin
                    Mode.CONFIRM -> R.string.bcui_pinview_confirmPin
                    Mode.ERROR -> R.string.bcui_pinview_error_pinDoesNotMatch
                }
            )
            buttonVisibility.accept(mode != Mode.CONFIRM)
            // The info button is visible only outside CONFIRM and only when isSetupFlow is true.
            buttonShowPinInfoVisibility.accept(!(mode == Mode.CONFIRM || !isSetupFlow))
    }

fun PinSetupViewModel.onPinLengthChanged(length: PinLength) {
            // The label names the other length: with Pin4 selected it offers six digits, otherwise
            // four.
            buttonText.accept(if (length == Pin4) R.string.bcui_numberpad_digits6 else R.string.bcui_numberpad_digits4)
    }

fun PinSetupViewModel.togglePinLength() {
            pinSubject.accept(if (pinSubject.value == Pin4) Pin6 else Pin4)
            numberPadViewModel.reset.accept(currentPinLength())
    }

fun PinSetupViewModel.showPinInfo() {
            notificationRepository.post(BCUiPinViewEventOnShowPinInfo)
    }

fun PinSetupViewModel.onPinEntered() {
            val pin = numberPadViewModel.pin.value
            // With no mode set, the entry is ignored.
            val mode = modeSubject.value ?: return
            when (mode) {
                Mode.SETUP, Mode.ERROR -> {
                    pinBytes = pin
                    modeSubject.accept(Mode.CONFIRM)
                    numberPadViewModel.reset.accept(currentPinLength())
                    titleColor.accept(R.color.privatra_blue)
                }
                Mode.CONFIRM -> {
                    // A null pin in CONFIRM always counts as a mismatch.
                    if (pin != null && pinBytes contentEquals pin) {
                        success.accept(pin)
                    } else {
                        pinBytes = null
                        modeSubject.accept(Mode.ERROR)
                        numberPadViewModel.reset.accept(currentPinLength())
                        numberPadViewModel.shake.accept(Unit)
                        titleColor.accept(R.color.privatra_light_red)
                        Timer().schedule(pinResetTask(), 2000)
                    }
                }
            }
    }

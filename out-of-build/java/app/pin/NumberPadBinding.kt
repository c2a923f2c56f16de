/*
 * Extension helpers that push values into a NumberPadViewModel's observable fields; bindDigits
 * also discards entered digits for the new PIN length.
 */
package app.pin

import at.privatra.sdk.ui.business.models.PinLength
import at.privatra.sdk.ui.features.pin.NumberPadViewModel

fun NumberPadViewModel.bindClearButtonHidden(hidden: Boolean) {
        buttonClear.isHidden.accept(hidden)
    }

fun NumberPadViewModel.bindDigits(digitsLength: Int) {
        pinLength = PinLength.initialize(digitsLength)
        numberOfDots.accept(digitsLength)
        digits.clear()
        notifyPinChanged()
    }

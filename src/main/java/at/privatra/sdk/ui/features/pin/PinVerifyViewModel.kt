/*
 * Drives the PIN screen for checking an existing PIN. It hides the main and PIN-info buttons and
 * shows a text button labelled "forgot PIN", which posts a notification event. It enables the main
 * button only while the entry is incomplete. It hands each complete PIN to onPinEntered. Each
 * change in the failed-unlock count resets the pad and resets the title and its colour.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PinViewConfig
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeIO
import at.privatra.sdk.ui.utils.rx.subscribeMain
import org.koin.core.component.inject

internal class PinVerifyViewModel(private val config: PinViewConfig, isTransparent: Boolean) : PinViewModel(isTransparent), KoinComponent {

    override var numberPadViewModel: NumberPadViewModel = NumberPadViewModel(config.pinLength, config.useBiometrics)
    private val notificationRepository: NotificationRepository by inject()

    init {
        val pinRepository: PinRepository by inject()

        buttonVisibility.accept(false)
        buttonTextButtonVisibility.accept(true)
        buttonShowPinInfoVisibility.accept(false)

        disposables.add(buttonAction.subscribeIO { forgotPin() })
        buttonText.accept(R.string.bcui_numberpad_forgotPin)
        // The main button's enabled state is the inverse of pinValid: a complete PIN (true)
        // disables it, and an incomplete one enables it.
        disposables.add(
                numberPadViewModel.pinValid.hide().map { valid ->
                    !valid
                }.subscribeIO {
                    buttonEnabled.accept(it)
                }
        )
        // Each complete entry goes to the screen's owner to unlock with.
        disposables.add(numberPadViewModel.pinValid.filter { it }.subscribeIO {
            // This relies on pin holding a value whenever pinValid emits true; a null here throws.
            onPinEntered?.invoke(numberPadViewModel.pin.value!!)
        })

        disposables.add(pinRepository.numberOfFailedUnlocks.subscribeMain {
            update(it)
        })
    }

    private fun forgotPin() {
        notificationRepository.post(BCUiPinViewEventOnPinForgot)
    }

    private fun update(numberOfFailedAttempts: Int) {
        // The pad is cleared before the title changes, so every failed attempt starts a fresh
        // entry of the configured length.
        numberPadViewModel.reset.accept(config.pinLength.length)

        if (numberOfFailedAttempts > 0) {
            numberPadViewModel.shake.accept(Unit)
        }

        titleColor.accept(when (numberOfFailedAttempts) {
            0 -> R.color.privatra_blue
            else -> R.color.privatra_light_red
        })

        // The branches are checked in order, so 0 wins even when the maximum is 1. With a maximum
        // of 5: 4 failures gives last try, 3 gives second last, and 1, 2 or 5+ give the plain
        // wrong-PIN text.
        title.accept(when (numberOfFailedAttempts) {
            0 -> R.string.bcui_pinview_verifyPin
            config.numberOfMaxUnlockAttempts - 1 -> R.string.bcui_pinview_error_wrongPinLastTry
            config.numberOfMaxUnlockAttempts - 2 -> R.string.bcui_pinview_error_wrongPinSecondLastTry
            else -> R.string.bcui_pinview_error_wrongPin
        })

    }

}

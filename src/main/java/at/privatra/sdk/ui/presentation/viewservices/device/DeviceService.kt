package at.privatra.sdk.ui.presentation.viewservices.device

/**
 * The device's feedback on payments: a sound from the SDK's assets and a short vibration, each as
 * far as the user allows it.
 */
interface DeviceService {
    fun playSound(soundFileName: String)
    fun vibrate()
}

/*
 * Performs one settings-screen action chosen by kind. Kinds 0 and 1 flip the sound and vibration
 * preferences by reading the value and writing back its negation. Kind 2 posts a PIN-view event,
 * kind 3 an onboarding event, and any other kind an SDK-reset event to the notification
 * repository.
 */
package provider.location

import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnOpenPinView
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnSdkResetClicked
import at.privatra.sdk.ui.features.provider.BCUiSettingsProviderImpl
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEventOnOnboardingClicked

class SettingsToggleAction(private val provider: BCUiSettingsProviderImpl, private val kind: Int) : () -> Unit {

  override fun invoke() {
    when (kind) {
      0 -> provider.userRepository.canPlaySound = !provider.userRepository.canPlaySound
      1 -> provider.userRepository.canVibrate = !provider.userRepository.canVibrate
      2 -> provider.notificationRepository.post(BCUiPaymentViewEventOnOpenPinView(true))
      3 -> provider.notificationRepository.post(BCUiSettingsViewEventOnOnboardingClicked)
      else -> provider.notificationRepository.post(BCUiPaymentViewEventOnSdkResetClicked)
    }
  }
}

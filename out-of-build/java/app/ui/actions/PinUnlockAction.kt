/*
 * Unlocks the token manager with the held PIN bytes when given a result callback. Biometrics are
 * enabled if either the constructor flag or the user's setting allows them.
 */
package app.ui.actions

import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.pin.PinRepositoryImpl

internal class PinUnlockAction(
  private val repository: PinRepositoryImpl,
  private val keyBytes: ByteArray,
  private val biometricAllowed: Boolean,
) : Function1<Any?, Unit> {
  override fun invoke(o: Any?) {
    o as BCTokenManager.BCTokenResultCallback
    val manager = repository.tokenManager
    manager.unlockWithPin(
      keyBytes,
      biometricAllowed || repository.userRepository.useBiometrics,
      o,
    )
  }
}

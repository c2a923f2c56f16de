/*
 * Wraps a setupPinCode call with fixed PIN bytes and a biometrics flag as a no-argument function.
 */
package app.pin

import at.privatra.sdk.ui.features.pin.BCUiPinViewModel

class SetupPinAction(
  private val viewModel: BCUiPinViewModel,
  private val pinBytes: ByteArray,
  private val hasBiometrics: Boolean,
) : () -> Unit {
  override fun invoke() = viewModel.setupPinCode(pinBytes, hasBiometrics)
}

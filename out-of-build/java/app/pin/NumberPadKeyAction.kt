package app.pin

import at.privatra.sdk.ui.features.pin.NumberPadViewModel

/**
 * Each instance is fixed to one key index, mapped when invoked.
 */
class NumberPadKeyAction(
  private val viewModel: NumberPadViewModel,
  private val key: Int,
) : (() -> Unit) {
  override fun invoke() {
    // Keys 0-9 enter their digit, 10 starts biometrics, any other key clears
    when (key) {
      in 0..9 -> viewModel.add(key.toString())
      10 -> viewModel.biometrics()
      else -> viewModel.clear()
    }
  }
}

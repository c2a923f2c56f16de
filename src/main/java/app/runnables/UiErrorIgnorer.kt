package app.runnables

import at.privatra.sdk.ui.business.models.BCUiError

/**
 * Accepts any UI error and does nothing with it, for callers that require a handler.
 */
object UiErrorIgnorer : (BCUiError) -> Unit {
  override operator fun invoke(error: BCUiError) {
    // Intentionally ignore the error
  }
}

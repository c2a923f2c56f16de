/*
 * Holds which of three views the main fragment shows; it starts on PIN_VIEW and callers switch it
 * by assigning viewState.
 */
package at.privatra.sdk.ui.presentation.viewmodles.main

import at.privatra.sdk.ui.business.BCUIIRepository
import at.privatra.sdk.ui.presentation.viewmodles.BCUIPageViewModel

internal class BCUIMainFragmentViewModel(
  repository: BCUIIRepository
) : BCUIPageViewModel() {

  enum class ViewState { PIN_VIEW, WEB_VIEW, CARD_VIEW }

  var viewState = ViewState.PIN_VIEW
}

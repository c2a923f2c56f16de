/*
 * A page view model that only carries a url, which starts empty.
 */
package at.privatra.sdk.ui.presentation.viewmodles.pin

import at.privatra.sdk.ui.presentation.viewmodles.BCUIPageViewModel

internal class BCUIPinFragmentViewModel : BCUIPageViewModel() {
  var url: String = ""
}

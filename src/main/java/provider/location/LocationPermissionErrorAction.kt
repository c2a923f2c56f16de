/*
 * Passes BCUiLocationPermissionError to onError when invoked; both kind branches pass the same
 * value.
 */
package provider.location

import at.privatra.sdk.ui.business.models.BCUiLocationPermissionError

class LocationPermissionErrorAction(private val kind: Int, private val onError: (Any?) -> Unit): () -> Unit {

  override fun invoke() {
    if (kind == 0) {
      onError.invoke(BCUiLocationPermissionError)
    } else {
      onError.invoke(BCUiLocationPermissionError)
    }
  }
}

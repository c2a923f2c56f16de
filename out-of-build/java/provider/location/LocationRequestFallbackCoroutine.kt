/*
 * Suspends while the provider's location service looks up a location, passes it to onLocation when
 * present, and otherwise hands both callbacks to setDefaultLocation.
 */
package provider.location

import android.location.Location

import at.privatra.sdk.ui.features.provider.BCUiLocationProviderImpl

suspend fun locationRequestFallbackCoroutine(provider: BCUiLocationProviderImpl, onLocation: (Any?) -> Unit, onFallback: (Any?) -> Unit) {
  val location: Location? = BCUiLocationProviderImpl.getLocationService(provider).getLocation()

  if (location != null) {
    onLocation.invoke(location)
  } else {
    BCUiLocationProviderImpl.setDefaultLocation(provider, onLocation, onFallback)
  }
}

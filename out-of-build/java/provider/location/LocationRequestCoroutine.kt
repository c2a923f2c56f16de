/*
 * Fetches one location from the provider's location service; a non-null result goes to onLocation,
 * and on null both callbacks go to the provider's default-location path.
 */
package provider.location

import android.location.Location

import at.privatra.sdk.ui.features.provider.BCUiLocationProviderImpl

suspend fun locationRequestCoroutine(provider: BCUiLocationProviderImpl, onLocation: (Any?) -> Unit, onFallback: (Any?) -> Unit) {

  val location: Location? = BCUiLocationProviderImpl.getLocationService(provider).getLocation()

  if (location != null) {
    onLocation.invoke(location)
  } else {
    BCUiLocationProviderImpl.setDefaultLocation(provider, onLocation, onFallback)
  }
}

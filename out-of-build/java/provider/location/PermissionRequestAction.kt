/*
 * A no-argument action that, when invoked, runs a permission or location request on one of three
 * provider types stored as a Serializable. Kinds 0 and 1 request Bluetooth and camera permission.
 * Kind 2 fetches a location if the location service is enabled and otherwise opens the
 * location-service dialog. Any other kind requests location permission, and every permission
 * request passes false as its first flag.
 */
package provider.location

import at.privatra.sdk.ui.features.provider.BCUiBluetoothProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiCameraProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiLocationProviderImpl

import java.io.Serializable

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PermissionRequestAction: () -> Unit {

  private val onDenied: Function<*>
  private val onResult: (Any?) -> Unit
  private val provider: Serializable

  /**
   * Must match the provider's runtime type, since invoke casts provider and onDenied according to
   * this value.
   */
  private val kind: Int

  constructor(provider: BCUiLocationProviderImpl, onResult: (Any?) -> Unit, onDenied: (Any?) -> Unit) {
    this.kind = 2
    this.provider = provider
    this.onDenied = onDenied
    this.onResult = onResult
  }

  constructor(provider: Serializable, onDenied: () -> Unit, onResult: (Any?) -> Unit, kind: Int) {
    this.kind = kind
    this.provider = provider
    this.onDenied = onDenied
    this.onResult = onResult
  }

  override fun invoke() {
    if (this.kind == 0) {
      BCUiBluetoothProviderImpl.requestPermission(this.provider as BCUiBluetoothProviderImpl, false, onDenied as () -> Unit, onResult)
    } else if (this.kind == 1) {
      BCUiCameraProviderImpl.requestPermission(this.provider as BCUiCameraProviderImpl, false, onDenied as () -> Unit, onResult)
    } else if (this.kind == 2) {
      val provider = this.provider as BCUiLocationProviderImpl
      if (BCUiLocationProviderImpl.getLocationService(provider).isLocationServiceEnabled()) {
        // GlobalScope ties the fetch to no caller scope, and its default dispatcher runs the
        // callbacks on a background thread.
        GlobalScope.launch { locationRequestFallbackCoroutine(provider, onResult, onDenied as (Any?) -> Unit) }
      } else {
        BCUiLocationProviderImpl.openLocationServiceDialog(provider)
      }
    } else {
      (this.provider as BCUiLocationProviderImpl).requestPermission(false, onDenied as () -> Unit, onResult)
    }
  }
}

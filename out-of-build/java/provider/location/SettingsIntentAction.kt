/*
 * Opens a system settings screen from the provider's context. Kind 0 shows Bluetooth settings, and
 * any other kind shows this app's details page, addressed by a package: URI.
 */
package provider.location

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import at.privatra.sdk.ui.features.provider.BCUiBluetoothProviderImpl

class SettingsIntentAction(private val provider: BCUiBluetoothProviderImpl, private val kind: Int): () -> Unit {

  override fun invoke() {
    if (kind == 0) {
      Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an activity.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
        provider.context.startActivity(this)
      }
    } else {
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
        data = Uri.parse("package:" + provider.context.packageName)
        provider.context.startActivity(this)
      }
    }
  }
}

/*
 * Raises a window's brightness to at least 153 of 255 and later restores it; the system brightness
 * and mode are read once into file-level state, so setBrightnessToMax must run before
 * resetBrightness.
 */
package at.privatra.sdk.ui.presentation.extensions

import android.provider.Settings
import android.provider.Settings.System.SCREEN_BRIGHTNESS
import android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE
import android.view.Window

private var savedBrightnessMode: Int = -1
private var savedBrightness: Int = -1

fun Window.resetBrightness() {
  attributes = attributes.apply {
    // Mode 1 is automatic brightness, so the override is cleared with -1f; otherwise a saved 102
    // becomes 0.4.
    screenBrightness = if (savedBrightnessMode == 1) {
      -1f
    } else {
      savedBrightness.div(255f)
    }
  }
}

fun Window.setBrightnessToMax() {
  if (savedBrightness < 0 || savedBrightnessMode < 0) {
    try {
      savedBrightness = Settings.System.getInt(context.contentResolver, SCREEN_BRIGHTNESS);
      savedBrightnessMode = Settings.System.getInt(context.contentResolver, SCREEN_BRIGHTNESS_MODE);
    } catch (ignored: Settings.SettingNotFoundException) {

    }
  }

  val minReferenceBrightness = 153f
  // Only dimmer settings are raised: a saved 100 becomes 0.6, while 200 leaves the window
  // unchanged.
  if (savedBrightness < minReferenceBrightness) {
    attributes = attributes.apply { screenBrightness = minReferenceBrightness / 255f }
  }
}

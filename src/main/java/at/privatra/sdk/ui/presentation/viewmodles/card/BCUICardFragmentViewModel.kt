/*
 * Card screen view model that exposes repository settings and data, forwards payment results and
 * errors to the repository, and rebuilds toolbar navigation from icons tinted white. Brightness
 * handling captures the system brightness once, forces the window to full brightness, and later
 * restores the captured values; only window attributes change, never the system setting.
 */
package at.privatra.sdk.ui.presentation.viewmodles.card

import android.app.Application
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.view.Window

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.BCUIIRepository
import at.privatra.sdk.ui.business.entities.BCUIINavigationItem
import at.privatra.sdk.ui.presentation.extensions.setTint
import at.privatra.sdk.ui.presentation.viewmodles.BCUIPageViewModel

class BCUICardFragmentViewModel(
    private val application: Application,
    private val repository: BCUIIRepository
) : BCUIPageViewModel() {

    /**
     * -1 marks a value not yet read from system settings.
     */
    private var savedBrightness: Int = -1
    private var savedBrightnessMode: Int = -1

    val isSoundEnabled: Boolean
        get() = repository.isSoundEnabled

    val isVibrateEnabled: Boolean
        get() = repository.isVibrateEnabled

    val retailerId: String?
        get() = repository.retailerId

    val loyaltyData: String?
        get() = repository.loyaltyData

    fun updateToolbar(title: String?, navigationIconLeft: Drawable?, navigationIconRight: Drawable?) {
        navigationIconLeft?.setTint(application, R.color.blue_code_white)
        navigationIconRight?.setTint(application, R.color.blue_code_white)

        // With no icons the repository resets navigation instead of receiving an override with two
        // null items.
        if (navigationIconLeft == null && navigationIconRight == null) {
            repository.notifyResetNavigation()
        } else {
            val navItemLeft = navigationIconLeft?.let {
                // The left icon maps to back navigation and the right icon to close; each handler
                // returns true after raising its request.
                BCUIINavigationItem(it) { navigateBack(); true }
            }
            val navItemRight = navigationIconRight?.let {
                BCUIINavigationItem(it) { navigateWithClose(); true }
            }

            repository.notifyOverrideNavigation(
                title,
                navItemLeft,
                navItemRight
            )
        }
    }

    fun notifyPaymentDidSucceed() {
        repository.notifyPaymentDidSucceed()
    }

    fun notifyPaymentDidFail() {
        repository.notifyPaymentDidFail()
    }

    fun notifyError(exception: Exception) {
        repository.notifyError(exception)
    }

    fun setBrightnessToMax(window: Window?) {
        // Reads only while either saved value is still -1, so repeated calls keep the first
        // capture; a failed read leaves its field at -1 and is retried on the next call.
        if (savedBrightness < 0 || savedBrightnessMode < 0) {
            try {
                savedBrightness = Settings.System.getInt(application.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
                savedBrightnessMode = Settings.System.getInt(application.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
            } catch (e: Settings.SettingNotFoundException) {
                // swallow
            }
        }

        applyBrightness(window, 255, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
    }

    fun resetBrightness(window: Window?) {
        applyBrightness(window, savedBrightness, savedBrightnessMode)
    }

    private fun applyBrightness(window: Window?, brightness: Int, brightnessMode: Int) {
        window?.let {
            val attributes = it.attributes
            if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                attributes.screenBrightness = -1f
            } else {
                // 255 maps to 1.0f and a saved 128 to about 0.502f; if nothing was captured, -1
                // yields a negative value, which the window treats as using the preferred
                // brightness.
                attributes.screenBrightness = brightness / 255.0f
            }
            // Reassigning attributes is what makes the window apply the change.
            it.attributes = attributes
        }
    }
}

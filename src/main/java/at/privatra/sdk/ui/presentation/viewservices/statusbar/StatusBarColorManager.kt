/*
 * Lifecycle observer that forces the status bar to a fixed color and a mode-dependent icon
 * appearance while the activity is started, and undoes this on pause and stop. Apply records the
 * original icon appearance once in savedAppearance, and restore clears it. Restore acts only when
 * the shared companion rollbackColor holds a value. The config flag disableStatusBarColorOverride
 * turns every step into a no-op.
 */
package at.privatra.sdk.ui.presentation.viewservices.statusbar

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.extensions.isDarkMode

class StatusBarColorManager(
    private val activity: FragmentActivity,
    private val settingsRepository: SettingsRepository
) : DefaultLifecycleObserver {

    companion object {
        /**
         * Color written back on restore; this class only reads it, and being in the companion it
         * is shared by every instance.
         */
        var rollbackColor: Int? = null
    }

    /**
     * Icon appearance captured before the first override; null means nothing is captured yet.
     */
    private var savedAppearance: Boolean? = null

    override fun onPause(
        owner: LifecycleOwner
    ) {
        super.onPause(owner)

        restoreStatusBarColor()
    }

    /**
     * On a fresh start, onStart and onResume both apply, so apply runs twice in a row.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        applyStatusBarColor()
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        applyStatusBarColor()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)

        restoreStatusBarColor()
    }

    private fun restoreStatusBarColor() {
        if (settingsRepository.config.disableStatusBarColorOverride) {
            return
        }
        rollbackColor?.let { statusBarColor ->
            if (settingsRepository.config.disableStatusBarColorOverride.not()) {
                activity.window.statusBarColor = statusBarColor
            }

            // restore system status bar appearance
            savedAppearance?.let { appearanceLightStatus ->
                WindowCompat.getInsetsController(
                    activity.window,
                    activity.window.decorView
                )?.isAppearanceLightStatusBars = appearanceLightStatus
            }
            // Clearing lets the next apply capture the appearance again; this is skipped when
            // rollbackColor is null.
            savedAppearance = null
        }
    }

    private fun applyStatusBarColor() {
        if (settingsRepository.config.disableStatusBarColorOverride) {
            return
        }
        val window = activity.window

        // Capturing only when null stops the second apply (onResume after onStart) from recording
        // this class's own override; a missing controller counts as false.
        if (savedAppearance == null) {
            savedAppearance = WindowCompat.getInsetsController(
                window,
                activity.window.decorView
            )?.isAppearanceLightStatusBars ?: false
        }
        // if DAY_MODE override --> ON
        // if NIGHT_MODE override --> OFF
        val isLightMode = when (AppCompatDelegate.getDefaultNightMode()) {
            // Only an explicit MODE_NIGHT_NO counts as light; follow-system, MODE_NIGHT_YES and
            // unset all fall to false.
            AppCompatDelegate.MODE_NIGHT_NO -> true
            else -> false
        }

        // True only when light mode is not forced and the activity reports dark mode, e.g.
        // follow-system with a dark system theme gives true.
        val isDarkMode = if (isLightMode || activity.isDarkMode().not()) {
            // status bar icons to be in normal mode
            false
        } else {
            // status bar icons to be in inverted mode
            true
        }
        // The bar color is privatra_white in both light and dark mode.
        ContextCompat.getColor(activity, R.color.privatra_white).run {
            if (settingsRepository.config.disableStatusBarColorOverride.not()) {
                window.statusBarColor = this
            }
        }
        // Dark mode gives light icons (isAppearanceLightStatusBars false); otherwise the icons are
        // dark.
        WindowCompat.getInsetsController(
            window,
            window.decorView
        )?.isAppearanceLightStatusBars = isDarkMode.not()
    }
}

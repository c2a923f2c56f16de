package at.privatra.sdk.ui.presentation.extensions

import android.content.ContentResolver
import android.content.Context
import android.content.res.Configuration
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.FragmentManager
import at.privatra.sdk.ui.utils.strings.BCCustomStringUtil
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import timber.log.Timber

/**
 * Loads a customer specific or default string and formats it with the passed arguments.
 *
 * @receiver [Context] calling this method.
 *
 * @param stringRes [StringRes] which points to a string defined in the strings.xml .
 * @param formatArgs arguments used to format the loaded string.
 *
 * @return The customer specific or default [String] for the passed [stringRes].
 */
fun Context.getCustomString(@StringRes stringRes: Int, vararg formatArgs: Any?): String {
    val original = BCCustomStringUtil.getString(this, stringRes)
    // Format specifiers in the loaded string must match formatArgs, otherwise String.format
    // throws.
    return String.format(original, *formatArgs)
}

/**
 * Loads a customer specific or default string for the passed [stringRes].
 *
 * @receiver [Context] calling this method.
 *
 * @param stringRes [StringRes] which points to a string defined in the strings.xml .
 *
 * @return The customer specific or default [String] for the passed [stringRes].
 */
fun Context.getCustomString(@StringRes stringRes: Int): String {
    return BCCustomStringUtil.getString(this, stringRes)
}

fun Context.getResourceUriString(@DrawableRes resId: Int): String = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + resId

fun Context.density(): Float = resources.displayMetrics.density

/**
 * Adding 0.5 rounds to the nearest pixel instead of truncating. For example, density 2.625 with 10
 * dp gives 26.75, which becomes 26.
 */
fun Context.dpToPx(dp: Int): Int = (density() * dp + 0.5f).toInt()

fun Context.getApplicationName(): String {
    val asInfo = applicationInfo
    // A labelRes of 0 means there is no label resource, so the package manager's label is used instead.
    return if (asInfo.labelRes == 0) packageManager.getApplicationLabel(asInfo).toString()
    else getString(asInfo.labelRes)
}

/**
 * Returns true if the device has a GooglePlay service installed and is available.
 */
fun Context.isGooglePlayServicesAvailable(): Boolean {
    // Any exception from the Play services check counts as unavailable.
    return try {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        result == ConnectionResult.SUCCESS
    } catch (e: Exception) {
        return false
    }
}

fun Context.getFragmentManager(): FragmentManager? {
    // Unwraps theme wrappers recursively until an AppCompatActivity is reached. Any other context
    // returns null.
    return when (this) {
        is AppCompatActivity -> this.supportFragmentManager
        is ContextThemeWrapper -> this.baseContext.getFragmentManager()
        else -> null
    }
}

fun Context.getStatusBarHeight(): Int {
    // An id of 0 means the platform dimension was not found, so the height is 0.
    val heightId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (heightId > 0) resources.getDimensionPixelSize(heightId) else 0
}

fun Context.getDisplayHeight(): Int = resources.displayMetrics.heightPixels - getStatusBarHeight()

/**
 * Is dark mode active?
 */
fun Context.isDarkMode() = when (AppCompatDelegate.getDefaultNightMode()) {
    // These modes defer to the system, so the night bit of the current configuration decides.
    AppCompatDelegate.MODE_NIGHT_UNSPECIFIED,
    AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
    AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY -> {
        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }
    AppCompatDelegate.MODE_NIGHT_NO -> false
    AppCompatDelegate.MODE_NIGHT_YES -> true
    else -> {
        // Unknown mode values are logged and then treated as light mode.
        Timber.d("Cant determine night mode, undefined mode detected: ${AppCompatDelegate.getDefaultNightMode()}")
        false
    }
}

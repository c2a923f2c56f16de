/*
 * Builds one diagnostic line that describes the host app, the SDK, the Android build and the
 * device, in the form "app | sdk | android, model". getDeviceInfo calls four private helpers and
 * joins their results; only the app description needs a Context. The app description also reads
 * the app scheme from the BCUIIRepository singleton and falls back quietly if that singleton
 * cannot be read.
 */
package at.privatra.sdk.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import at.privatra.sdk.token.BCLog
import at.privatra.sdk.ui.business.BCUIIRepository

object BCUtilDeviceInfo {

    fun getDeviceInfo(context: Context): String {
        val appDescription = getAppDescription(context)
        val sdkVersion = getSdkVersion()
        val androidInfo = getAndroidBuildInfo()
        val deviceModel = getDeviceModel()

        return "$appDescription | $sdkVersion | $androidInfo, $deviceModel"
    }

    private fun getAndroidBuildInfo(): String {
        return "Android ${Build.VERSION.SDK_INT}#build${Build.ID}"
    }

    /**
     * When the model already starts with the manufacturer, only the model is used, so "Google" and
     * "Google Pixel" give "Google Pixel" rather than "Google Google Pixel". Pipes become spaces so
     * they cannot be confused with the separators in getDeviceInfo.
     */
    private fun getDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL

        if (model.startsWith(manufacturer)) {
            return Character.toUpperCase(model[0]).toString() + model.substring(1).replace("|", " ")
        }

        return "$manufacturer $model".replace("|", " ")
    }

    private fun getAppDescription(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        // labelRes 0 means there is no string resource, so the label comes from the package manager.
        val appName: String = if (stringId == 0) {
            context.packageManager.getApplicationLabel(applicationInfo).toString()
        } else {
            context.getString(stringId)
        }

        val packageManager = context.packageManager
        // If the package lookup fails, these defaults stay, and the description ends in "null#0".
        var versionName: String? = null
        var versionCode = 0
        try {
            versionName = packageManager.getPackageInfo(context.packageName, 0).versionName
            versionCode = packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            BCLog.e("BCUtilDeviceInfo", "Failed to get app version name and/or code.")
        }

        // Stays empty when reading the repository throws, for example before
        // BCUIIRepository.createInstance has run.
        var appScheme: String? = ""
        try {
            appScheme = BCUIIRepository.getInstance().appScheme
        } catch (_: Exception) {
        }
        // Example: label "Shop", scheme "shop", version "1.2" with code 12 give "Shop (shop)
        // 1.2#12".
        return "$appName ($appScheme) $versionName#$versionCode"
    }

    private fun getSdkVersion(): String {
        return "BCSDK 4.6.10#40610"
    }
}

/*
 * Forces the activity's locale to the first entry of the settings locale list while the activity
 * is started or resumed, and switches back to following the system locale on pause and stop.
 * English is used when that entry is null. Lingver is fetched lazily: if getInstance throws, it is
 * initialised with the application and the same locale choice.
 */
package at.privatra.sdk.ui.presentation.viewservices.locale

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import at.privatra.sdk.token.BCLanguage
import at.privatra.sdk.ui.injection.DependencyProvider
import at.privatra.sdk.ui.libraries.com.yariksoffice.lingver.Lib__Lingver

internal class LocaleProvider(
    private val activity: FragmentActivity,
) : DefaultLifecycleObserver {

    private fun getLingver(): Lib__Lingver = try {
        Lib__Lingver.getInstance()
    } catch (e: Exception) {
        // The first lifecycle callback that runs before initialisation is the one that creates the
        // instance.
        Lib__Lingver.init(
            activity.application,
            DependencyProvider.settingsRepository.locales[0] ?: BCLanguage.EN.locale
        )
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        setLocale()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Re-apply the selected language
        setLocale()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        getLingver().setFollowSystemLocale(activity)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        // Go back to following the system locale
        getLingver().setFollowSystemLocale(activity)
    }

    internal fun setLocale() {
        getLingver().setLocale(
            activity,
            DependencyProvider.settingsRepository.locales[0] ?: BCLanguage.EN.locale
        )
    }
}

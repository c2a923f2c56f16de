/*
 * Declares the service-locator contract that the UI layer uses to obtain repositories, view
 * services and observers. Callers get an implementation through the companion's get overloads.
 * Each call wraps either a FragmentActivity or a Fragment in a new BCUIModule, with the other
 * argument set to null. The module then resolves its Android context from whichever of the two it
 * holds.
 */
package at.privatra.sdk.ui.injection

import android.app.Application

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import at.privatra.sdk.ui.business.BCUIIMCommerceRepository
import at.privatra.sdk.ui.business.BCUIIRepository
import at.privatra.sdk.ui.business.BCUIITokenRepository
import at.privatra.sdk.ui.business.entities.BCUIConfig
import at.privatra.sdk.ui.presentation.viewservices.BCUIIDialogService
import at.privatra.sdk.ui.presentation.viewservices.BCUIIProgressService
import at.privatra.sdk.ui.presentation.viewservices.BCUILifecycleObserver
import at.privatra.sdk.ui.presentation.viewservices.BCUILocationService
import at.privatra.sdk.ui.presentation.viewservices.BCUINavigationService
import at.privatra.sdk.ui.presentation.viewservices.BCUINetworkObserver
import at.privatra.sdk.ui.presentation.viewservices.BCUIPermissionService
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUIINavigationHandler

interface BCUIComponent {

    /**
     * Passing a config creates the repository from it; with null the module falls back to
     * BCUIIRepository.getInstance().
     */
    fun uiRepository(config: BCUIConfig? = null): BCUIIRepository
    fun mCommerceRepository(): BCUIIMCommerceRepository
    fun tokenRepository(): BCUIITokenRepository
    fun application(): Application
    /**
     * With a null handler the service is built through its no-argument constructor.
     */
    fun navigationService(navigationHandler: BCUIINavigationHandler? = null): BCUINavigationService
    fun dialogService(): BCUIIDialogService
    fun progressService(): BCUIIProgressService
    fun permissionService(): BCUIPermissionService
    fun locationService(): BCUILocationService
    fun networkObserver(): BCUINetworkObserver
    fun lifecycleObserver(): BCUILifecycleObserver

    companion object {
        fun get(activity: FragmentActivity): BCUIComponent {
            return BCUIModule(activity = activity, fragment = null)
        }

        fun get(fragment: Fragment): BCUIComponent {
            return BCUIModule(activity = null, fragment = fragment)
        }
    }
}

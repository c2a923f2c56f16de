/*
 * Implements the UI component by building services on demand from whichever of an activity or
 * fragment it was given, with the other left null. Calls that go through a fragment reach the host
 * activity through fragment.activity, so the fragment must be attached at that moment.
 * Repositories and the permission service come from shared instances. The dialog, progress,
 * navigation, network and location services are constructed anew on every call. The lifecycle
 * observer is one process-wide object.
 */
package at.privatra.sdk.ui.injection

import android.app.Application

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ProcessLifecycleOwner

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
import at.privatra.sdk.ui.presentation.viewservices.dialogs.BCUIDialogService
import at.privatra.sdk.ui.presentation.viewservices.dialogs.BCUIProgressService
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUIINavigationHandler

class BCUIModule(
    private val activity: FragmentActivity?,
    private val fragment: Fragment?
) : BCUIComponent {
    /**
     * Prefers the fragment's host activity. If there is no fragment, or it is detached, this falls
     * back to activity, and the !! throws when that is null too.
     */
    override fun application(): Application {
        return fragment?.activity?.application ?: activity!!.application
    }

    override fun uiRepository(config: BCUIConfig?): BCUIIRepository {
        return if (config != null) {
            BCUIIRepository.createInstance(
                config,
                mCommerceRepository(),
                tokenRepository()
            )
        } else {
            BCUIIRepository.getInstance()
        }
    }

    override fun mCommerceRepository(): BCUIIMCommerceRepository {
        return BCUIIMCommerceRepository.getInstance()
    }

    override fun tokenRepository(): BCUIITokenRepository {
        return BCUIITokenRepository.getInstance()
    }

    /**
     * Uses the fragment's host when a fragment was given. fragment.activity!! throws if the
     * fragment is not attached when this is called.
     */
    override fun dialogService(): BCUIIDialogService {
        return if (fragment != null) {
            BCUIDialogService(application(), fragment.activity!!)
        } else {
            BCUIDialogService(application(), activity!!)
        }
    }

    override fun progressService(): BCUIIProgressService {
        return if (fragment != null) {
            BCUIProgressService(fragment.activity!!)
        } else {
            BCUIProgressService(activity!!)
        }
    }

    override fun navigationService(navigationHandler: BCUIINavigationHandler?): BCUINavigationService {
        return if (navigationHandler != null) {
            BCUINavigationService(navigationHandler)
        } else {
            BCUINavigationService()
        }
    }

    override fun lifecycleObserver(): BCUILifecycleObserver {
        return sharedLifecycleObserver
    }

    /**
     * Resolves the host the same way as application(), and passes that activity as the observer's
     * constructor argument.
     */
    override fun networkObserver(): BCUINetworkObserver {
        return BCUINetworkObserver(fragment?.activity ?: activity!!)
    }

    override fun permissionService(): BCUIPermissionService {
        return BCUIPermissionService.instance
    }

    override fun locationService(): BCUILocationService {
        return BCUILocationService()
    }

    companion object {

        /**
         * Created once, when the companion first loads, and registered with ProcessLifecycleOwner.
         * Every module therefore returns the same observer, which follows app-wide foreground and
         * background changes rather than any single screen.
         */
        private val sharedLifecycleObserver = BCUILifecycleObserver().also {
            ProcessLifecycleOwner.get().lifecycle.addObserver(it)
        }
    }
}

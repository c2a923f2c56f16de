/*
 * Hosts the SDK sub-screens in a child container, wiring a view model, a navigation service and an
 * app-foreground stream, all taken from one BCUIComponent. createInstance must run initRepository
 * before customEndpoint or loyaltyData are used, because both properties read and write the
 * lateinit repository. onCreate builds the view model, subscribes the navigation service to its
 * requests and starts foreground observation; both subscriptions sit in one CompositeDisposable
 * that onDestroy releases. Child screens are swapped by replaceChildFragment, each adding a back
 * stack entry, and back or close presses first ask the primary navigation fragment before popping
 * that stack.
 */
package at.privatra.sdk.ui.presentation.views.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import at.privatra.sdk.token.BCAcknowledgeType
import at.privatra.sdk.ui.BCUtilTokenHandler
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.BCUIIRepository
import at.privatra.sdk.ui.business.entities.BCUIConfig
import at.privatra.sdk.ui.databinding.PrivatraSdkUiFragmentMainBindingImpl
import at.privatra.sdk.ui.injection.BCUIComponent
import at.privatra.sdk.ui.injection.BCUIViewModelFactory
import at.privatra.sdk.ui.presentation.viewmodles.main.BCUIMainFragmentViewModel
import at.privatra.sdk.ui.presentation.views.card.BCUICardFragment
import at.privatra.sdk.ui.presentation.views.webview.BCUIWebViewFragment
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUIIBackButtonParticipant
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUIINavigationHandler

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

/**
 * A Fragment that can be embedded into any Android app. This fragment will display the
 * necessary subscreens from the SDK UI for card management , user configuration and payments.
 */
internal class BCUIMainFragmentImpl : BCUIMainFragment(), BCUIINavigationHandler {

    init {
        // Timber keeps one global forest, so the tree is planted only once per process; this tree
        // never logs, so the SDK adds no log output.
        if (!silentTreePlanted) {
            silentTreePlanted = true
            Timber.plant(SilentDebugTree())
        }
    }

    /**
     * Set only by initRepository; reading either delegating property before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var repository: BCUIIRepository

    /**
     * Has no value of its own: both accessors go through the repository, so the value lives there
     * rather than in this fragment.
     */
    override var customEndpoint: String?
        get() {
            return repository.customEndpoint
        }
        set(value) {
            repository.customEndpoint = value
        }

    override var loyaltyData: String?
        get() {
            return repository.loyaltyData
        }
        set(value) {
            repository.loyaltyData = value
        }

    private lateinit var binding: PrivatraSdkUiFragmentMainBindingImpl
    /**
     * Resolved during construction, so initRepository can use it inside createInstance before any
     * lifecycle callback runs.
     */
    private val component: BCUIComponent = BCUIComponent.get(this)
    private lateinit var viewModel: BCUIMainFragmentViewModel
    /**
     * Holds the navigation service and the foreground subscription from onCreate, so one dispose
     * call in onDestroy ends both.
     */
    private val disposables = CompositeDisposable()

    internal companion object {

        // Kept in the companion, so it is shared by every instance for the life of the process.
        private var silentTreePlanted = false

        /** Initializes the UIM product and returns its main fragment.
         * @param config the configuration */
        fun createInstance(config: BCUIConfig) = BCUIMainFragmentImpl().apply {
            // Runs inside apply right after construction, so callers receive a fragment whose
            // repository is already set.
            initRepository(config)
        }
    }

    // region Logging and Error handling
    /**
     * `plant` this class's tree in the forest as `Timber` doesn't log if no tree is planted.
     *
     * `SilentDebugTree` never logs, so the SDK's `Timber` calls produce no output.
     */
    private class SilentDebugTree : Timber.DebugTree() {
        /**
         * Forwards only when isLoggable allows it, and that always returns false below, so nothing
         * reaches the debug tree's output.
         */
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            if (isLoggable(tag, priority)) {
                super.log(priority, tag, message, t)
            }
        }

        override fun isLoggable(tag: String?, priority: Int): Boolean {
            return false
        }
    }

    /** `RxJava2` errors of the foreground subscription */
    private object ErrorConsumer : Consumer<Throwable> {
        /**
         * Passed as the error handler of the foreground subscription, so a stream error is logged
         * instead of being rethrown by RxJava.
         */
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            logError(throwable)
        }

        private fun logError(throwable: Throwable) {
            Timber.e(throwable)
        }
    }

    private fun initRepository(config: BCUIConfig) {
        repository = component.uiRepository(config)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment through the component's factory, so the same view model survives
        // configuration changes.
        viewModel = ViewModelProviders
            .of(this, BCUIViewModelFactory(component))
            .get(BCUIMainFragmentViewModel::class.java)

        val navService = component.navigationService(this)
        // The navigation service receives the view model's navigation requests and calls back into
        // this class as its BCUIINavigationHandler.
        navService.subscribeViewRequest(viewModel.navigationRequest)
        val subscribeForeground = observeForeground()
        disposables.addAll(navService, subscribeForeground)
    }

    // endregion

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.privatra_sdk_ui_fragment_main,
            container,
            false
        ) as PrivatraSdkUiFragmentMainBindingImpl
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs every time the view is created, so a recreated view starts again on the card
        // screen.
        viewModel.navigateToCardView()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    /**
     * Subscribes on the io scheduler and handles values on the main thread, because the handler
     * touches views. skip(1) drops the first emitted value, so only later values trigger the
     * handling below.
     */
    private fun observeForeground(): Disposable {
        return component.lifecycleObserver().isForeground()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .skip(1)
            .subscribe({ foreground ->
                if (foreground) {
                    Timber.d("Application did enter foreground.")
                    // A true isResumeAllowed grants one return without the PIN. Example: true on
                    // going to background, so nothing is cleared. On the next foreground there is
                    // no PIN, and the flag is reset to false, so the following background clears
                    // the session.
                    if (!repository.isResumeAllowed) {
                        viewModel.navigateToPinView()
                    }
                    repository.isResumeAllowed = false
                } else {
                    Timber.d("Application did enter background.")
                    if (!repository.isResumeAllowed) {
                        component.mCommerceRepository().finishMCommerceSession()
                        repository.retailerId = null
                        repository.cachedNotifications.clear()
                        // Hides the current screen while the app is in the background, after the
                        // session data above has been dropped.
                        binding.privatraSdkUiFragmentMainContainer.visibility = View.INVISIBLE
                    }
                }
            }, ErrorConsumer)
    }

    override fun acknowledgeNotification(
        identifier: Long,
        acknowledgeType: BCAcknowledgeType
    ) {
        // Delegates to the token handler singleton and touches no state in this fragment.
        BCUtilTokenHandler.getInstance()
            .acknowledgeNotification(identifier, acknowledgeType)
    }

    override fun showSubPage(fragment: Fragment) {
        // Any fragment that is neither a web view nor a card counts as PIN_VIEW. It is not shown:
        // the activity handles a back press instead.
        viewModel.viewState = when {
            fragment is BCUIWebViewFragment -> BCUIMainFragmentViewModel.ViewState.WEB_VIEW
            fragment is BCUICardFragment -> BCUIMainFragmentViewModel.ViewState.CARD_VIEW
            else -> BCUIMainFragmentViewModel.ViewState.PIN_VIEW
        }

        if (viewModel.viewState == BCUIMainFragmentViewModel.ViewState.PIN_VIEW) {
            activity?.onBackPressed()
        } else replaceChildFragment(fragment, true)
    }

    private fun replaceChildFragment(fragment: Fragment, addToBackstack: Boolean) {
        val transaction = childFragmentManager.beginTransaction()
        // Fades are added only once the stack already holds an entry, so the first screen appears
        // without animation.
        if (childFragmentManager.backStackEntryCount > 0) {
            transaction.setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
        }

        transaction.replace(R.id.privatra_sdk_ui_fragment_main_container, fragment)
        transaction.addToBackStack(null)
        // onBackPressed and navigateWithClose read this later to decide which child gets the
        // button first.
        transaction.setPrimaryNavigationFragment(fragment)
        // Allows a commit after the state is saved, at the cost of the transaction being lost if
        // the state is restored.
        transaction.commitAllowingStateLoss()
    }

    override fun navigateBack() {
        activity?.onBackPressed()
    }

    override fun navigateWithClose() {
        val fragment = childFragmentManager.primaryNavigationFragment

        // A null fragment or one that is not a participant counts as unhandled.
        val handledByFragment = (fragment as? BCUIIBackButtonParticipant)?.handleCloseButton()
            ?: false
        if (fragment != null && !handledByFragment) {
            try {
                childFragmentManager.popBackStack()
            } catch (e: Exception) {
                // popBackStack() can throw IllegalStateException if calling fm instance has
                // already saved its state.
            }
        }
    }

    // region onBackPressed handling
    override fun onBackPressed(): Boolean {
        val primaryNavigationFragment = childFragmentManager.primaryNavigationFragment
        var handledByFragment = (primaryNavigationFragment as? BCUIIBackButtonParticipant)
            ?.handleBackButton() ?: false
        // On the PIN screen, the stack is popped even if the child says it handled the press.
        handledByFragment =
            handledByFragment && viewModel.viewState != BCUIMainFragmentViewModel.ViewState.PIN_VIEW
        // Read before popping, because popBackStack is asynchronous and the count would not yet
        // reflect the pop.
        var backStackEntryCount = childFragmentManager.backStackEntryCount
        if (primaryNavigationFragment != null && !handledByFragment) {
            try {
                childFragmentManager.popBackStack()
            } catch (e: Exception) {
                // popBackStack() can throw IllegalStateException if calling fm instance has
                // already saved its state.
            }
            // Example: two entries and an unhandled press lead to a pop, then 1 > 0, which returns
            // true. With one entry the result is 0, so false, and the host can handle the back
            // press itself.
            backStackEntryCount -= 1
        }
        return backStackEntryCount > 0
    }
    // endregion

    /**
     * Cleans up the ui binding references for any memory leaks.
     */
    override fun onDestroyView() {
        // Only calls super; the binding field is not cleared here.
        super.onDestroyView()
    }
}

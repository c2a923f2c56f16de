package at.privatra.sdk.ui.presentation.viewservices

import at.privatra.sdk.ui.presentation.views.card.BCUICardFragment
import at.privatra.sdk.ui.presentation.views.pin.BCUIPinFragment
import at.privatra.sdk.ui.presentation.views.webview.BCUIWebViewFragment
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUIINavigationHandler
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUIIViewRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUINavigationRequestModel
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUINavigationRequestModel.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.CloseNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.ToCardView
import at.privatra.sdk.ui.presentation.viewservices.navigation.ToMain
import at.privatra.sdk.ui.presentation.viewservices.navigation.ToWebView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import timber.log.Timber

/**
 * Viewservice doing all the navigation stuff.
 *
 * -  This works together with a [BCUIINavigationHandler], which can e.g. be implemented
 * like this:
 *
 * class MyNavigationHandler : BCUIINavigationHandler {
 *
 *     private val mainActivity: MainActivity
 *
 *     override fun navigateBack() {
 *         mainActivity.popBackStack()
 *     }
 *
 *     override fun navigateWithClose() {
 *         mainActivity.closeMeNow()
 *     }
 *
 *     override fun showSubPage(fragment: Fragment) {
 *         mainActivity.showFragment(fragment)
 *     }
 * }
 *
 * - Create a [BCUINavigationService] with the NavigationHandler as a Parameter
 * in order to setup communication with the Navigation Service of the BCUISDK.
 * (Usually done in [Activity.onCreate]). ONLY CALL THIS ONCE!
 *
 *  - The navigation service communicates via the views Navigation Request, handling following transitions:
 *      - [BackNavigationRequest] : pops to the previous navigation Page
 *      - [CloseNavigationRequest] : closes the navigation
 *      - [ToMain] : shows the PIN Page
 *      - [ToWebView] : shows the Web View Page for the requested url
 *      - [ToCardView] : shows the Card Page
 *
 */
class BCUINavigationService: Disposable {

    /**
     * The handler is static, so every instance shares it. A service built with the no-argument
     * constructor navigates through the handler set by the last one-argument construction. If no
     * handler is set, every request is silently ignored.
     */
    internal companion object {
        private var navigationHandler: BCUIINavigationHandler? = null
    }

    private val disposables: CompositeDisposable = CompositeDisposable()

    private var ownHandler: BCUIINavigationHandler? = null

    /**
     * Sets the view request this service should listen to.
     * Note: There should only be view request being subscribed per instance
     * of this navigation service! Otherwise multiple handling might occur for the
     * specific requests.
     * @param viewRequest view request to listen to
     */
    fun subscribeViewRequest(viewRequest: BCUIIViewRequest<BCUINavigationRequestModel>) {
        // All handler calls run on the Android main thread, whatever thread emitted the request.
        val mainThreadObservable: Observable<BCUINavigationRequestModel> =
            viewRequest.notifications.observeOn(AndroidSchedulers.mainThread())

        // Each request type gets its own subscription to the same notifications stream, so the
        // upstream is subscribed five times. An error ends only that subscription, after it is
        // logged. That request type is then no longer handled, while the others keep working.
        disposables.add(
            mainThreadObservable
                .filter { it is BackNavigationRequest }
                .subscribe({ navigationHandler?.navigateBack() }, { Timber.e(it) }))

        disposables.add(
            mainThreadObservable
                .filter { it is CloseNavigationRequest }
                .subscribe({ navigationHandler?.navigateWithClose() }, { Timber.e(it) }))

        disposables.add(
            mainThreadObservable
                .filter { it is ToMain }
                .subscribe({ navigationHandler?.showSubPage(BCUIPinFragment.createInstance()) }, { Timber.e(it) }))

        // The cast cannot fail because the filter above only passes ToWebView.
        disposables.add(
            mainThreadObservable
                .filter { it is ToWebView }
                .map { it as ToWebView }
                .subscribe({ navigationHandler?.showSubPage(BCUIWebViewFragment.createInstance(it.url)) }, { Timber.e(it) }))

        disposables.add(
            mainThreadObservable
                .filter { it is ToCardView }
                .subscribe({ navigationHandler?.showSubPage(BCUICardFragment.createInstance()) }, { Timber.e(it) }))
    }

    /**
     * Sets the navigation handler
     * @param handler The navigation handler to be used
     */
    constructor(handler: BCUIINavigationHandler) {
        // This replaces the handler for all existing instances too, not just this one.
        Companion.navigationHandler = handler
        ownHandler = handler
    }

    constructor()

    override fun isDisposed(): Boolean {
        return disposables.isDisposed
    }

    /**
     * Disposing ends this instance's subscriptions and clears the shared handler if it is still the
     * one this instance set. After this,
     * subscribeViewRequest adds nothing live, because a disposed CompositeDisposable immediately
     * disposes whatever is added.
     */
    override fun dispose() {
        disposables.dispose()
        if (Companion.navigationHandler === ownHandler) {
            Companion.navigationHandler = null
        }
        ownHandler = null
    }

}

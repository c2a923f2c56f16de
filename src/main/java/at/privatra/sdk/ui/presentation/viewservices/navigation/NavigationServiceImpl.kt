/*
 * Turns navigation requests into fragment transactions, bottom sheets and external intents.
 * Requests arrive through subscribeViewRequest on the main thread or by direct call, and
 * executeNavigationRequest dispatches on their type. Screen changes go to the nearest
 * BCUiNavigationHandler, found by walking up from the hosting fragment through its parents, and
 * are swapped into that handler's fragmentContainer through its child FragmentManager. The primary
 * navigation fragment set on each replace is what later back, root and duplicate checks inspect.
 * Bottom sheets are looked up under the tag "BottomSheet". Subscriptions stay in one
 * CompositeDisposable until dispose.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoFragment
import at.privatra.sdk.ui.features.prisano.product.ChooseProductFragment
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetFragment
import at.privatra.sdk.ui.features.card.cardcell.CardCellFragment
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerFragment
import at.privatra.sdk.ui.features.dialog.BCUiDialogFragment
import at.privatra.sdk.ui.features.genericchooser.GenericChooserFragment
import at.privatra.sdk.ui.features.legal.BCUiLegalFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragmentImpl
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.scan.BCUiScanFragment
import at.privatra.sdk.ui.features.settings.BCUiSettingsFragment
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialFragment
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragment
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeFragment
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import timber.log.Timber

class NavigationServiceImpl(
    private val fragment: Fragment? = null,
    private val providerRepository: ProviderRepository,
) : NavigationService {
    /**
     * Holds every subscription made in subscribeViewRequest, so that dispose ends all of them
     * together.
     */
    private val disposables = CompositeDisposable()

    private companion object {

        // Replaces the current content of the navigation handler; a fragment of the same class is only
        // replaced again when clearBackStack is set.
        private fun replaceFragment(
            impl: NavigationServiceImpl,
            fragment: BCUiBaseFragment,
            clearBackStack: Boolean,
            addToBackStack: Boolean,
        ) {
            findNavigationHandler(impl.fragment)?.let { navigationHandler ->
                if (navigationHandler.childFragmentManager.primaryNavigationFragment?.javaClass != fragment::class.java || clearBackStack) {
                    // When the new screen is not pushed, every back-stack entry is popped first,
                    // so the new fragment becomes the base content that back navigation ends at.
                    if (!addToBackStack) {
                        try {
                            // A null name together with POP_BACK_STACK_INCLUSIVE pops all entries.
                            // An exception thrown by the pop is caught and ignored, and the
                            // replace still runs.
                            navigationHandler.childFragmentManager.popBackStack(
                                null,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE,
                            )
                        } catch (_: Exception) {
                        }
                    }

                    // Pushed entries are named with the fragment's class name.
                    // BackToNavigationRequest and the payment lookup rely on that name.
                    // setPrimaryNavigationFragment makes the new fragment the one later class
                    // checks see. commitAllowingStateLoss lets the transaction run even after the
                    // activity has saved its state.
                    navigationHandler.childFragmentManager.beginTransaction()
                        .replace(R.id.fragmentContainer, fragment).apply {
                            if (addToBackStack) {
                                addToBackStack(fragment::class.java.name)
                            }
                        }.setPrimaryNavigationFragment(fragment)
                        .commitAllowingStateLoss()
                }
            }
        }

        // Searches only the nearest handler: first its own child manager, then the child manager
        // of its primary navigation fragment. Returns null when no fragment has the tag or the
        // tagged fragment is not a BottomSheetFragment.
        private fun findBottomSheet(fragment: Fragment?): BottomSheetFragment? {
            var result: BottomSheetFragment? = null
            findNavigationHandler(fragment)?.also { navigationHandler ->
                var bottomSheet = navigationHandler.childFragmentManager.findFragmentByTag("BottomSheet")
                if (bottomSheet == null) {
                    bottomSheet =
                        navigationHandler.childFragmentManager.primaryNavigationFragment?.childFragmentManager?.findFragmentByTag(
                            "BottomSheet",
                        )
                }
                if (bottomSheet != null && bottomSheet is BottomSheetFragment) {
                    result = bottomSheet
                }
            }
            return result
        }

        // Walks from the given fragment up its parent chain and adds the sheet of each nearest
        // handler it finds. Ancestors that resolve to the same handler add that sheet again.
        private fun collectBottomSheets(list: ArrayList<BottomSheetFragment>, fragment: Fragment?) {
            findBottomSheet(fragment)?.also {
                list.add(it)
            }
            fragment?.parentFragment?.also {
                collectBottomSheets(list, it)
            }
        }

        // Recursive search upward. The fragment itself counts when it is a handler. The result is
        // null when no ancestor is one.
        private fun findNavigationHandler(fragment: Fragment?): BCUiNavigationHandler? {
            if (fragment == null) {
                return null
            }
            if (fragment is BCUiNavigationHandler) {
                return fragment
            } else {
                return findNavigationHandler(fragment.parentFragment)
            }
        }
    }

    /**
     * After this call, the CompositeDisposable disposes anything added later right away, so a
     * later subscribeViewRequest has no effect.
     */
    override fun dispose() = disposables.dispose()

    /**
     * Reuses an open sheet through showFragment. Otherwise it creates one under the tag
     * "BottomSheet", the tag findBottomSheet searches for; shown at once, so the next request finds it.
     */
    fun showBottomSheet(model: BottomSheetModel, clearLastBackStackEntry: Boolean, allowForAll: Boolean) {
        val fragment = this.fragment
        // A nested navigation handler shows its own bottom sheets unless all handlers are allowed.
        if (!allowForAll && (fragment?.childFragmentManager?.fragments?.filterIsInstance<BCUiNavigationHandler>()
                ?.firstOrNull()) != null
        ) {
            // The request is dropped without any log entry.
            return
        }
        // Nothing is shown when no handler is found. On the reuse path, model.content must be
        // non-null, or the !! throws.
        findNavigationHandler(fragment)?.also { navigationHandler ->
            findBottomSheet(fragment)?.also { bottomSheet ->
                bottomSheet.showFragment(
                    model.title,
                    model.content!!,
                    clearLastBackStackEntry,
                )
            } ?: BottomSheetFragment.createInstance(model).showNow(navigationHandler.childFragmentManager, "BottomSheet")
        }
    }

    override fun isDisposed() = disposables.isDisposed

    override fun subscribeViewRequest(viewRequest: ViewRequest<NavigationRequest>) {
        // Requests are handled on the main thread, where fragment transactions and startActivity
        // are made. An error is logged, and under RxJava rules it also ends this subscription.
        viewRequest.notifications.observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::executeNavigationRequest) { Timber.e(it) }
            .also { disposables.add(it) }
    }

    override fun executeNavigationRequest(navigationRequest: NavigationRequest) {
        // The activity serves as the context. The call throws when the service has no fragment or
        // the fragment is not attached to an activity.
        val context = fragment?.activity
            ?: throw IllegalStateException("Can not execute navigation request, because context is null.")

        when (navigationRequest) {
            is RootNavigationRequest -> {
                findNavigationHandler(fragment)?.also { navigationHandler ->
                    (navigationHandler.childFragmentManager.primaryNavigationFragment as? BCUiPaymentFragmentImpl)?.also {
                        // The primary payment screen is made invisible before the pop.
                        it.view?.visibility = View.INVISIBLE
                    }
                    try {
                        // Pops down to the first entry's id. With flag 0 the first entry stays.
                        // With popInclusive it is removed too, leaving the content that was there
                        // before any push. When the stack is empty, getBackStackEntryAt(0) throws
                        // and the catch leaves everything unchanged.
                        navigationHandler.childFragmentManager.popBackStack(
                            navigationHandler.childFragmentManager.getBackStackEntryAt(0).id,
                            if (navigationRequest.popInclusive) FragmentManager.POP_BACK_STACK_INCLUSIVE else 0,
                        )
                    } catch (_: Exception) {
                    }
                }
            }
            is BackNavigationRequest -> {
                findNavigationHandler(fragment)?.also { navigationHandler ->
                    if (navigationHandler.childFragmentManager.primaryNavigationFragment is BCUiPinFragment && !navigationRequest.allowBackFromPin) {
                        fragment?.activity?.finish()
                        return
                    }

                    if (navigationHandler.childFragmentManager.primaryNavigationFragment is BCUiPaymentFragment) {
                        // A payment screen with no primary navigation fragment of its own also
                        // ends the activity.
                        if (navigationHandler.childFragmentManager.primaryNavigationFragment?.childFragmentManager?.primaryNavigationFragment == null) {
                            fragment?.activity?.finish()
                            return
                        }
                    }
                    // The threshold is how many entries must stay. With one entry, CONTAINER mode
                    // finishes the activity (1 > 1 is false), while OVERLAY mode pops it (1 > 0).
                    when (navigationHandler.mode) {
                        BCUiNavigationHandler.Mode.CONTAINER -> 1
                        BCUiNavigationHandler.Mode.OVERLAY -> 0
                    }.also { threshold ->
                        if (navigationHandler.childFragmentManager.backStackEntryCount > threshold) {
                            // The pop is immediate so that primaryNavigationFragment already shows
                            // the revealed screen for the tutorial check below.
                            navigationHandler.childFragmentManager.popBackStackImmediate()
                            if (navigationHandler.childFragmentManager.primaryNavigationFragment is BCUiTutorialFragment) {
                                (navigationHandler.childFragmentManager.primaryNavigationFragment as? BCUiTutorialFragment)?.view?.visibility =
                                        View.INVISIBLE
                                // A tutorial revealed by the pop is hidden and popped too, so one
                                // back press skips over it.
                                navigationHandler.childFragmentManager.popBackStack()
                            }
                        } else {
                            fragment?.activity?.finish()
                            // This is a non-local return out of executeNavigationRequest from
                            // inside the inline lambda.
                            return
                        }
                    }
                }
            }
            is BackToNavigationRequest -> {
                findNavigationHandler(fragment)?.also { navigationHandler ->
                    try {
                        // Flag 0 pops every entry above the one with this name and keeps that
                        // entry. The names are the class names written by replaceFragment.
                        navigationHandler.childFragmentManager.popBackStack(navigationRequest.name, 0)
                    } catch (_: Exception) {
                    }
                }
            }
            is DismissBottomSheet -> {
                // Only the sheet of the nearest handler is dismissed.
                findBottomSheet(fragment)?.dismissAllowingStateLoss()
            }
            is DismissBottomSheets -> {
                // Dismisses each sheet found along the parent chain, including any sheet that was
                // added more than once.
                ArrayList<BottomSheetFragment>().apply { collectBottomSheets(this, fragment) }.forEach { bottomSheet ->
                    bottomSheet.dismissAllowingStateLoss()
                }
            }
            is BackBottomSheetNavigationRequest -> {
                // Goes back one step inside the current sheet's own navigation.
                findBottomSheet(fragment)?.popBackStack()
            }
            is MailtoRequest -> {
                // ACTION_VIEW with the request's URI. When no app can handle it, the
                // ActivityNotFoundException is only logged.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(navigationRequest.url)
                try {
                    ContextCompat.startActivity(context, intent, null)
                } catch (e: ActivityNotFoundException) {
                    Timber.e(e)
                }
            }
            is PhoneRequest -> {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse(navigationRequest.url)
                try {
                    ContextCompat.startActivity(context, intent, null)
                } catch (e: ActivityNotFoundException) {
                    Timber.e(e)
                }
            }
            is NavigateToSettings -> {
                // Opens the system details page for this app's package. An exception from
                // startActivity is not caught here.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                ContextCompat.startActivity(context, intent, null)
            }
            // A request of the tests: nothing to show.
            is TestNavigationRequest -> {}
            is ExternalBrowserRequest -> {
                // As with the mail and phone requests, a failure to start the activity is only
                // logged here.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(navigationRequest.url))
                    ContextCompat.startActivity(context, intent, null)
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
            is ShareRequest -> {
                // Shares the content as text/html through the system chooser, which is created
                // with no title.
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/html"
                    putExtra(Intent.EXTRA_TEXT, navigationRequest.content)
                }.also {
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                ContextCompat.startActivity(context, Intent.createChooser(intent, null), null)
            }
            is WebViewNavigationRequest -> {
                // Every replace call with false, true pushes a new entry named by class, so back
                // returns to the previous screen.
                replaceFragment(this, BCUiWebViewFragment.createInstance().apply {
                    load(navigationRequest.url)
                }, false, true)
            }
            is TutorialNavigationRequest -> {
                replaceFragment(this, BCUiTutorialFragment.createInstance(navigationRequest.tutorial), false, true)
            }
            is DialogNavigationRequest -> {
                replaceFragment(this, BCUiDialogFragment.createInstance(navigationRequest.model), false, true)
            }
            is ScanNavigationRequest -> {
                replaceFragment(this, BCUiScanFragment.createInstance(), false, true)
            }
            is SettingsNavigationRequest -> {
                replaceFragment(this, BCUiSettingsFragment.createInstance(navigationRequest.cardMenu), false, true)
            }
            is PinNavigationRequest -> {
                replaceFragment(
                    this,
                    BCUiPinFragment.createInstance(
                        navigationRequest.changePin,
                        navigationRequest.useBiometrics,
                    ),
                    false,
                    true,
                )
            }
            is WelcomePageNavigationRequest -> {
                // addToBackStack is false, so the whole stack is cleared and the welcome screen
                // becomes the base. The legal page below works the same way.
                replaceFragment(this, BCUiWelcomeFragment.createInstance(), false, false)
            }
            is LegalPageNavigationRequest -> {
                replaceFragment(this, BCUiLegalFragment.createInstance(), false, false)
            }
            is ChooseProductNavigationRequest -> {
                replaceFragment(this, ChooseProductFragment.createInstance(navigationRequest.machine), false, true)
            }
            is GenericChooserNavigationRequest -> {
                // clearBackStack is true, so a chooser replaces one already shown. Without this,
                // the class check would keep the old items on screen.
                replaceFragment(
                    this,
                    GenericChooserFragment.createInstance(navigationRequest.title, navigationRequest.items),
                    true,
                    true,
                )
            }
            is GenericChooserFragmentNavigationRequest -> {
                replaceFragment(this, navigationRequest.fragment, true, true)
            }
            is BottomSheetNavigationRequest -> {
                // The sheet is dropped when a nested handler exists, because allowForAll is false.
                showBottomSheet(navigationRequest.model, clearLastBackStackEntry = false, allowForAll = false)
            }
            is ChangePropertyOfCurrentBottomSheetRequest -> {
                findBottomSheet(fragment)?.setNavigationBarVisible(navigationRequest.isNavigationBarVisible)
            }
            is BottomSheetWebViewNavigationRequest -> {
                // The title settings go into the model, and the web view fragment is added as its
                // content before the sheet is shown.
                val model = BottomSheetModel(title = navigationRequest.title, hideTitle = navigationRequest.hideTitle)
                val webViewFragment: BCUiBaseFragment = if (navigationRequest.useVasWebView) {
                    BCUiVasWebViewFragment.createInstance(null, navigationRequest.openedFromMainVas).apply {
                        load(navigationRequest.url)
                    }
                } else {
                    BCUiWebViewFragment.createInstance().apply {
                        load(navigationRequest.url)
                    }
                }
                model.content = webViewFragment
                showBottomSheet(model, clearLastBackStackEntry = false, allowForAll = false)
            }
            is BottomSheetDialogNavigationRequest -> {
                // This is the only sheet request that passes its own clearLastBackStackEntry and
                // allowForAll values.
                BottomSheetModel(title = navigationRequest.title).apply {
                    content = BCUiDialogFragment.createInstance(
                        navigationRequest.model,
                    )
                }.also {
                    showBottomSheet(
                        it,
                        navigationRequest.clearLastBackStackEntry,
                        navigationRequest.allowForAllNavigationHandlers,
                    )
                }
            }
            is CardCellNavigationRequest -> {
                replaceFragment(this, CardCellFragment.createInstance(navigationRequest.cardId), false, true)
            }
            is CardContainerNavigationRequest -> {
                replaceFragment(this, CardContainerFragment.createInstance(), false, true)
            }
            is PaymentNavigationRequest -> {
                // Go back to an existing payment screen on the back stack, otherwise open a new one.
                var tag: String? = BCUiPaymentFragmentImpl::class.java.name
                // Scans the handler's back stack for an entry named with BCUiPaymentFragmentImpl's
                // class name. With no handler, the let yields null, which is not true, so the tag
                // is cleared.
                if (findNavigationHandler(fragment)?.let { navigationHandler ->
                        for (index in 0 until navigationHandler.childFragmentManager.backStackEntryCount) {
                            if (navigationHandler.childFragmentManager.getBackStackEntryAt(index).name == tag) {
                                return@let true
                            }
                        }
                        return@let false
                    } != true
                ) {
                    tag = null
                }
                var tagFound = false
                if (tag != null) {
                    // For example, with the stack [Scan, PaymentImpl, WebView], index 1 matches,
                    // and the BackToNavigationRequest pops WebView so the existing payment screen
                    // shows again.
                    executeNavigationRequest(BackToNavigationRequest(tag))
                    tagFound = true
                }
                if (!tagFound) {
                    // When no entry matches, a new payment screen is pushed.
                    replaceFragment(this, BCUiPaymentFragment.createInstance(), false, true)
                }
            }
            is PrisanoNavigationRequest -> {
                BottomSheetModel(title = navigationRequest.title).apply {
                    // The bottom sheet is built around the vending machine SSID from the request.
                    content = BCUiPrisanoFragment.createInstance(navigationRequest.vendingMachineSsid)
                }.also {
                    showBottomSheet(it, clearLastBackStackEntry = false, allowForAll = false)
                }
            }
        }
    }
}

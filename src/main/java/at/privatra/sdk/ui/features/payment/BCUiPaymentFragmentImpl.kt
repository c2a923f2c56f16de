/*
 * Hosts the payment screen: a card fragment in the card container and, when the view model reports
 * one, a VAS web view fragment in the footer, framed by a custom header and footer. The view
 * model's streams and the notification repository's card view events drive visibility, header
 * content, footer fading and the mCommerce flow. Two containers split the lifetimes: disposables
 * lives from onCreate to onDestroy, while viewDisposables is rebuilt in each onViewCreated and
 * disposed in onDestroyView. onCreate wires the services and the secure-window flag before any
 * view exists, and onDestroy undoes both. Screen brightness is raised in onResume and reset in
 * onPause.
 */
package at.privatra.sdk.ui.features.payment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentPaymentBinding
import app.payment.loadVasWebView
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceCancelled
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceError
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceSuccess
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnVASMiniAppResult
import at.privatra.sdk.ui.features.card.BCUiCardFragment
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCardChanged
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnlineBarcodeSyncCompleted
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragment
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility as booleanVisibility
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.resetBrightness
import at.privatra.sdk.ui.presentation.extensions.setBrightnessToMax
import at.privatra.sdk.ui.presentation.viewservices.locale.LocaleProvider
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUiNavigationHandler
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.rx.subscribeIO
import at.privatra.sdk.ui.utils.rx.subscribeMain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

class BCUiPaymentFragmentImpl :
    BCUiPaymentFragment(),
    KoinComponent {

    companion object {
        /**
         * Builds the fragment without an arguments Bundle, so nothing is passed in at creation
         * time.
         */
        fun createInstance(): BCUiPaymentFragment {
            val fragment = BCUiPaymentFragmentImpl()
            return fragment
        }
    }

    /**
     * The initializer calls requireView(), which throws when no view exists, so binding reads
     * belong between onCreateView and onDestroyView.
     */
    private var binding: BcuiFragmentPaymentBinding by viewLifecycleLazy {
        BcuiFragmentPaymentBinding.bind(requireView())
    }

    internal val viewModel: BCUiPaymentViewModel by viewModel()

    /**
     * Fragment-lifetime container, created in onCreate and disposed in onDestroy; it holds the
     * service disposers and the pending mCommerce start, and it throws if used before onCreate.
     */
    private lateinit var disposables: CompositeDisposable

    /**
     * Per-view container, replaced in every onViewCreated; it stays null until the first view is
     * created.
     */
    private var viewDisposables: CompositeDisposable? = null

    /**
     * Main-thread scope for web view loads; because of the SupervisorJob, a failed load does not
     * cancel the scope, so later launches still run.
     */
    private val vasWebViewScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override var mode: BCUiNavigationHandler.Mode = BCUiNavigationHandler.Mode.OVERLAY

    /**
     * Koin resolves each service lazily on first access, with this fragment as its parameter.
     */
    private val navigationService: NavigationService by inject {
        parametersOf(
            this
        )
    }

    private val messageService: MessageService by inject {
        parametersOf(
            this
        )
    }

    private val progressService: ProgressService by inject {
        parametersOf(
            this
        )
    }

    private val localeProvider: LocaleProvider by inject {
        parametersOf(
            this
        )
    }

    private val notificationRepository: NotificationRepository by inject()

    private val providerRepository: ProviderRepository by inject()

    private val settingsRepository: SettingsRepository by inject()

    /**
     * Assigned only when viewModel.hasVasWebView is true, so code outside that branch checks
     * isInitialized before touching it.
     */
    internal lateinit var vasWebViewFragment: BCUiVasWebViewFragment

    private lateinit var cardFragment: BCUiCardFragment

    /**
     * Kept in a field across views so that each onViewCreated can dispose of the previous view's
     * pending start.
     */
    private var mCommerceStart: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        disposables = CompositeDisposable()
        // The services subscribe to the view model's request streams once per fragment, not once
        // per view, so navigation and messages keep flowing across view recreation.
        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        messageService.subscribeMessageRequests(viewModel.messageRequest)
        viewModel.progressService = progressService
        // Registering the services' dispose actions here lets onDestroy unsubscribe both of them.
        disposables.addAll(Disposables.fromAction(navigationService::dispose), Disposables.fromAction(messageService::dispose))

        // Outside the test environment, FLAG_SECURE on the host window blocks screenshots and
        // screen recording while this fragment lives.
        if (viewModel.isTestEnvironment.not()) {
            requireActivity().window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BcuiFragmentPaymentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        // The flag is cleared only if onCreate set it (not a test environment) and the config
        // allows screenshots; otherwise the window stays secure after this fragment is gone.
        if (settingsRepository.config.appAllowsScreenshots && viewModel.isTestEnvironment
                .not()
        ) {
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // This container holds the service subscriptions from onCreate; view subscriptions are
        // disposed in onDestroyView.
        disposables.dispose()
        // Cancels any load started by launchCoroutine that is still running.
        vasWebViewScope.cancel()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Null when no view was ever created, in which case there is nothing to dispose.
        viewDisposables?.dispose()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, so maximum brightness holds only while this fragment is resumed.
        activity?.window?.resetBrightness()
    }

    override fun onResume() {
        super.onResume()
        // The locale is reapplied on every resume, not once per view.
        localeProvider.setLocale()
        activity?.window?.setBrightnessToMax()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The local name shadows the fragment field, so the fragment-level container below has to
        // be reached through this.disposables.
        val disposables = CompositeDisposable().also { viewDisposables = it }
        // Hides the view and shows progress, then after 250 ms reveals the view and hides
        // progress; this posted action is not tracked by any container.
        view.booleanVisibility(false)
        progressService.progressVisible.accept(true)
        Handler(Looper.getMainLooper()).postDelayed({
            view.booleanVisibility(true)
            progressService.progressVisible.accept(false)
        }, 250)
        disposables.add(viewModel.showCardHeader.subscribeMain(::showCardHeader))
        // Every new view gets a fresh card fragment that replaces whatever cardContainer held;
        // commitAllowingStateLoss does not throw if the state was already saved.
        cardFragment = BCUiCardFragment.createInstance()
        childFragmentManager.beginTransaction()
            .replace(R.id.cardContainer, cardFragment)
            .commitAllowingStateLoss()
        disposables.add(viewModel.showCardContainer.subscribeMain(::showCardContainer))
        if (viewModel.hasVasWebView) {
            // The footer gets a web view fragment only in this branch; otherwise footerContainer
            // receives no child fragment here.
            vasWebViewFragment = BCUiVasWebViewFragment.createInstance(null, true)
            childFragmentManager.beginTransaction()
                .replace(R.id.footerContainer, vasWebViewFragment)
                .commitAllowingStateLoss()
            // A new card id fades the footer out, and the next card view event of any type fades
            // it back in, each over 250 ms when fadeVasWebView's conditions hold.
            disposables.add(
                viewModel.currentCardId.hide().subscribeMain { fadeVasWebView(0f) }
            )
            disposables.add(
                notificationRepository.cardViewEvent.subscribeMain { fadeVasWebView(1f) }
            )
            // Performs the first load; reloadVasWebView emissions start another one through the
            // same helper.
            launchCoroutine()

            // Each viewed card is handed to the footer web view.
            disposables.add(
                notificationRepository.cardViewEvent.ofType(BCUiCardViewEventOnCardChanged::class.java).subscribeMain { card ->
                    vasWebViewFragment.setCurrentCardId(card.cardId)
                }
            )
            disposables.add(
                viewModel.isVasWebViewError.subscribeMain { error ->
                    if (error) {
                        binding.bcuiWebViewError.booleanVisibility(true)
                    } else {
                        binding.bcuiWebViewError.booleanVisibility(false)
                    }
                }
            )
            // PIN view events reach the view model only when a VAS web view is present, because
            // this subscription sits inside that branch.
            disposables.add(
                notificationRepository.pinViewEvent.subscribeIO {
                    viewModel.onPinViewEvent(it)
                }
            )
            disposables.add(viewModel.reloadVasWebView.subscribeMain { launchCoroutine() })
        }
        // Unlike the web view subscriptions, footer visibility is subscribed whether or not a VAS
        // web view exists.
        disposables.add(viewModel.showFooterContainer.subscribeMain(::showFooterContainer))

        disposables.add(viewModel.showCustomHeader.subscribeMain { show ->
            if (show) {
                binding.bcuiCustomHeader.booleanVisibility(true)
            } else {
                binding.bcuiCustomHeader.booleanVisibility(false)
            }
        })

        disposables.add(
            viewModel.maximizeCustomHeader.map { maximize ->
                maximize
            }.subscribeMain { maximize ->
                if (maximize) {
                    binding.bcuiCustomHeader.maximize()
                } else {
                    binding.bcuiCustomHeader.minimize()
                }
            }
        )

        disposables.add(
            viewModel.showCustomFooter.map { show ->
                show
            }.subscribeMain { show ->
                if (show) {
                    binding.bcuiCustomFooter.booleanVisibility(true)
                } else {
                    binding.bcuiCustomFooter.booleanVisibility(false)
                }
            }
        )
        // On each card change the header shows the card's position and count within its series,
        // along with the card's bank name and logo; if getCardFor returns null, both title and
        // image link receive null.
        disposables.add(
            notificationRepository.cardViewEvent.ofType(BCUiCardViewEventOnCardChanged::class.java).subscribeMain { card ->
                val indexInCardSeries = viewModel.getIndexInCardSeriesFor(card)
                val cardCount = viewModel.getCardCountInCardSeriesFor(card)
                binding.bcuiCustomHeader.setCardCountIndicator(
                    indexInCardSeries,
                    cardCount
                )
                binding.bcuiCustomHeader.title = viewModel.getCardFor(card)?.bankName
                binding.bcuiCustomHeader.setCardImageLink(
                    viewModel.getCardFor(card)?.logoUrl
                )
            }
        )
        // The footer's terms link follows the current card's portalUrl, and it is null when no
        // card matches.
        disposables.add(
            notificationRepository.cardViewEvent.ofType(BCUiCardViewEventOnCardChanged::class.java).subscribeMain { card ->
                binding.bcuiCustomFooter.setTosLink(
                    viewModel.getCardFor(card)?.portalUrl
                )
            }
        )
        // An mCommerce request (another app opened this one with a link) starts once the cards
        // have synced, whether a card can pay or not; its outcome goes back to that app. Only this
        // view's start waits: the start of an earlier view of this fragment (before the PIN) is
        // dropped, so the request starts once. It outlives its view until the next one, so a sync
        // that ends while no view stands still starts it.
        mCommerceStart?.dispose()
        // Only a sync-completed event passes the filter, and take(1) ends the stream after the
        // first match, so later syncs do not call initMCommerce again.
        mCommerceStart = notificationRepository.cardViewEvent.filter { it == BCUiCardViewEventOnOnlineBarcodeSyncCompleted }.take(1)
            .subscribeMain { viewModel.initMCommerce(requireActivity()) }
        // Added to the fragment-level container so that onDestroy disposes of it if no sync ever
        // arrives.
        this.disposables.add(mCommerceStart!!)
        // Passes mCommerce outcomes to the view model together with the host activity;
        // requireActivity throws if the fragment is detached when an event lands.
        disposables.add(
            notificationRepository.cardViewEvent.subscribeMain { event ->
                when (event) {
                    is BCUICardViewEventOnMCommerceSuccess ->
                        viewModel.onMCommerceSuccess(requireActivity(), event.token, event.barcode)
                    is BCUICardViewEventOnMCommerceError -> viewModel.onMCommerceError(requireActivity(), event.error)
                    BCUICardViewEventOnMCommerceCancelled -> viewModel.cancelMCommerce(requireActivity())
                    // the mini-app's payment result: the footer's mini-app loads its result URL
                    is BCUICardViewEventOnVASMiniAppResult ->
                        if (this::vasWebViewFragment.isInitialized) vasWebViewFragment.load(event.resultUrl)
                    else -> Unit
                }
            }
        )
        // A color value of 0 is fully transparent ARGB, so whatever is behind the fragment shows
        // through.
        if (settingsRepository.config.enableTransparentBackground) {
            binding.paymentRootContainer.setBackgroundColor(0)
        }
    }

    /**
     * Each call starts a new load on the main dispatcher without cancelling earlier ones;
     * onDestroy cancels all of them through the scope.
     */
    private fun launchCoroutine() {
        vasWebViewScope.launch {
            loadVasWebView()
        }
    }

    // Only fades while the footer holds the VAS web view and no custom footer is shown.
    private fun fadeVasWebView(alpha: Float) {
        // The comparisons against true and false mean that if either stream has not yet emitted
        // (value is null), no fade happens.
        if (viewModel.showFooterContainer.value == true &&
            viewModel.showCustomFooter.value == false
        ) {
            binding.footerContainer.animate()
                .alpha(alpha)
                .setDuration(250)
                .setInterpolator(AccelerateInterpolator())
                .start()
        }
    }

    /**
     * Shows or hides the footer container as a whole, including any web view fragment inside it.
     */
    private fun showFooterContainer(show: Boolean) {
        if (show) {
            binding.footerContainer.booleanVisibility(true)
        } else {
            binding.footerContainer.booleanVisibility(false)
        }
    }

    /**
     * Both this method and showCardContainer set cardContainerDivider, so whichever emits last
     * decides it; for example, a header emission of true followed by a container emission of false
     * leaves the divider hidden.
     */
    private fun showCardHeader(show: Boolean) {
        if (show) {
            binding.cardHeaderContainer.booleanVisibility(true)
            binding.cardContainerDivider.booleanVisibility(true)
        } else {
            binding.cardHeaderContainer.booleanVisibility(false)
            binding.cardContainerDivider.booleanVisibility(false)
        }
    }

    /**
     * Hides the card fragment's container without removing the fragment, so the fragment stays
     * attached while hidden.
     */
    private fun showCardContainer(show: Boolean) {
        if (show) {
            binding.cardContainer.booleanVisibility(true)
            binding.cardContainerDivider.booleanVisibility(true)
        } else {
            binding.cardContainer.booleanVisibility(false)
            binding.cardContainerDivider.booleanVisibility(false)
        }
    }
}

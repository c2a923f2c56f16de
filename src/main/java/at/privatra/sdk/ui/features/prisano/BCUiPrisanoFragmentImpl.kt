/*
 * Hosts the Prisano flow: on creation it connects the screen's navigation, message and permission
 * services to the view model's request streams, and it disposes them only when the fragment itself
 * is destroyed. Each view creation inflates the layout, places the provider's loading view and
 * mirrors the view model's progress stream onto the loader. That progress subscription ends with
 * the view, and the machine identifier from the arguments is then handed to the view model.
 */
package at.privatra.sdk.ui.features.prisano

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentPrisanoBinding
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.isDarkMode
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.utils.rx.subscribeMain
import at.privatra.sdk.ui.utils.timber.TimberDebugTree
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import timber.log.Timber

internal class BCUiPrisanoFragmentImpl : BCUiPrisanoFragment(), KoinComponent {

    companion object {
        private const val EXTRA_MACHINE = "EXTRA_MACHINE"

        /**
         * The machine identifier, which may be null, goes into the arguments bundle so it is still
         * there when the system recreates the fragment.
         */
        fun createInstance(machine: String?): BCUiPrisanoFragment =
            BCUiPrisanoFragmentImpl()
                .apply {
                    arguments = Bundle(1)
                        .apply {
                            putString(EXTRA_MACHINE, machine)
                        }
                }
    }

    lateinit var disposables: CompositeDisposable

    private var binding: BcuiFragmentPrisanoBinding by viewLifecycleLazy<BcuiFragmentPrisanoBinding> { BcuiFragmentPrisanoBinding.inflate(layoutInflater, null, false) }

    private val viewModel: BCUiPrisanoViewModel by viewModel()

    private val navigationService: NavigationService by inject { parametersOf(this) }

    private val messageService: MessageService by inject { parametersOf(this) }

    private val permissionService: PermissionService by inject { parametersOf(this) }

    private val providerRepository: ProviderRepository by inject()

    private var progressDisposable: Disposable? = null

    /**
     * The check keeps repeated instances from planting a second debug tree, which would log every
     * message twice.
     */
    init {
        if (Timber.forest().none { it is TimberDebugTree }) {
            Timber.plant(TimberDebugTree())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        disposables = CompositeDisposable()

        // These subscriptions start in onCreate rather than with the view, so they outlive view
        // recreation and end only in onDestroy.
        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        messageService.subscribeMessageRequests(viewModel.messageRequest)
        permissionService.subscribePermissionRequest(viewModel.permissionRequest)
        disposables.addAll(navigationService, messageService, permissionService)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = BcuiFragmentPrisanoBinding.inflate(inflater, container, false)
        // With a dark theme the indicator is LIGHT; with a light theme or no context it is DARK.
        val defaultStyle: BCUiLoadingIndicatorStyle =
            if (context?.isDarkMode() == true) BCUiLoadingIndicatorStyle.LIGHT else BCUiLoadingIndicatorStyle.DARK
        // The early return is the only way out, so the exception is thrown both when no provider
        // is set and when the provider returns no loading view.
        providerRepository.loadingViewProvider?.let { loadingViewProvider ->
            loadingViewProvider.getLoadingView(defaultStyle)?.let {
                // Skipping a loading fragment that is already added avoids attaching the same
                // instance twice, and commitAllowingStateLoss lets the transaction go through even
                // after state has been saved.
                if (!it.isAdded) {
                    this.childFragmentManager.beginTransaction()
                        .replace(
                            R.id.loadingContainer, it
                        )
                        .commitAllowingStateLoss()
                }
                // This subscription is disposed when the view is destroyed.
                val progress = viewModel.showProgress
                        .subscribeMain { show ->
                            if (show) {
                                binding.loader.showLoading()
                            } else {
                                binding.loader.hideLoading()
                            }
                        }
                // The view model's streams are RxJava 2; the screen's services are RxJava 3.
                progressDisposable = Disposable.fromAction(progress::dispose)
                return binding.root
            }
        } ?: throw Exception("Loading view provider provider not set!")
    }

    override fun onDestroyView() {
        // Stopping progress updates before the view is torn down means binding.loader is never
        // touched afterwards; clearing the field lets the next onCreateView store a fresh one.
        progressDisposable?.dispose()
        progressDisposable = null
        super.onDestroyView()
    }


    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation; the view model starts the flow only at its first initialize.
        arguments?.apply {
            val machine = getString(EXTRA_MACHINE)
            viewModel.initialize(machine)
        }
    }
}

/** The loader shows the loading view while the flow works. */
private fun View.showLoading() { visibility = View.VISIBLE }

/**
 * GONE, unlike INVISIBLE, also frees the loader's space in the layout.
 */
private fun View.hideLoading() { visibility = View.GONE }

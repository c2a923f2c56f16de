/*
 * Hosts the Privatra screen and connects its view model to the UI services. On creation it sets
 * the theme and keeps the activity's status bar color. It also registers the status bar and locale
 * managers as lifecycle observers and subscribes the navigation, message and permission services
 * to the view model's request streams. Once the view exists, it installs a context provider,
 * passes any menu items to the view model and asks for the first view. Hiding and showing forward
 * pause and resume to the managers by hand.
 */
package at.privatra.sdk.ui.features.privatra

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.features.provider.BCUiContextProviderImpl
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.locale.LocaleProvider
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import at.privatra.sdk.ui.utils.timber.TimberDebugTree
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import timber.log.Timber

/**
 * @see BCUiPrivatraFragment
 */
internal class BCUiPrivatraFragmentImpl : BCUiPrivatraFragment(),
    KoinComponent {
    private val viewModel: BCUiPrivatraViewModel by viewModel()

    /**
     * Each service is resolved on first access, with this fragment passed as its Koin parameter.
     */
    private val navigationService: NavigationService by inject { parametersOf(this) }

    private val messageService: MessageService by inject { parametersOf(this) }

    private val progressService: ProgressService by inject { parametersOf(this) }

    private val permissionService: PermissionService by inject { parametersOf(this) }

    private val statusBarColorManager: StatusBarColorManager by inject { parametersOf(this) }

    private val localeProvider: LocaleProvider by inject { parametersOf(this) }

    private lateinit var disposables: CompositeDisposable

    init {
        // The tree is planted only if none is present, so a second fragment instance does not
        // double every log line.
        if (Timber.forest().none { it is TimberDebugTree }) {
            Timber.plant(TimberDebugTree())
        }
    }

    override fun onBackPressed(): Boolean {
        // Back is always reported as handled, and the navigation service decides what going back
        // means.
        navigationService.executeNavigationRequest(BackNavigationRequest())
        return true
    }

    override fun showSettings() = viewModel.showSettings()

    override fun showScan() = viewModel.showScan()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        // Remember the original status bar color so it can be restored.
        if (StatusBarColorManager.rollbackColor == null) {
            // The color is held on the companion and set only while empty, so a later fragment
            // does not store a color that an earlier one already changed.
            StatusBarColorManager.rollbackColor = activity?.window?.statusBarColor
        }
        disposables = CompositeDisposable()
        lifecycle.addObserver(statusBarColorManager)
        lifecycle.addObserver(localeProvider)
        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        messageService.subscribeMessageRequests(viewModel.messageRequest)
        permissionService.subscribePermissionRequest(viewModel.permissionRequest)

        // This is set here so the view model has it before toFirstView runs in onViewCreated.
        viewModel.progressService = progressService
        // Disposing this composite in onDestroy ends the subscriptions made just above.
        disposables.addAll(
            navigationService,
            messageService,
            permissionService
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bcui_fragment_privatra, container, false)

    override fun onDestroy() {
        permissionService.dispose()
        disposables.dispose()
        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        run {
            if (hidden) {
                // On hide the view model is paused as well, but showing the fragment again resumes
                // only the two managers.
                statusBarColorManager.onPause(this)
                localeProvider.onPause(this)
                viewModel.onPause()
            } else {
                statusBarColorManager.onResume(this)
                localeProvider.onResume(this)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The provider is rebuilt from the current activity each time the view is created.
        BCUiSdk.setContextProvider(BCUiContextProviderImpl(requireActivity()))

        arguments?.run {
            // Arguments are null when no menu items were given, and then initialize is not called.
            viewModel.initialize(getParcelableArrayList(EXTRA_MENU_ITEMS))
        }

        viewModel.toFirstView()
    }

    companion object {
        private const val EXTRA_MENU_ITEMS = "EXTRA_MENU_ITEMS"

        /**
         * @see BCUiPrivatraFragment.createInstance
         */
        fun createInstance(
            menuItems: List<BCCardMenuSectionItem>? = null
        ): BCUiPrivatraFragment {
            val fragment = BCUiPrivatraFragmentImpl()
            if (menuItems != null) {
                // A copy into ArrayList is needed because putParcelableArrayList takes only that
                // type.
                fragment.arguments = Bundle(1).apply {
                    putParcelableArrayList(
                        EXTRA_MENU_ITEMS, ArrayList(menuItems)
                    )
                }
            }
            return fragment
        }
    }
}

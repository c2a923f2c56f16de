/*
 * Fragment hosting the VAS web view. It reads its options and main-VAS flag from the arguments
 * bundle, gives the web view the view model's user agent, callback and location stream, and routes
 * the view model's navigation requests through a NavigationService. Callers may call load and
 * setCurrentCardId before the view exists, because the values are stored and replayed in
 * onViewCreated. Two disposable sets split lifetimes: disposables lives from onCreate to onDestroy
 * and disposes the navigation service, while viewDisposables is cleared in onDestroyView so
 * location updates stop when the binding goes away.
 */
package at.privatra.sdk.ui.features.vas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.ui.databinding.BcuiFragmentVasWebviewBinding
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

internal class BCUiVasWebViewFragmentImpl : BCUiVasWebViewFragment(), KoinComponent {
    val viewModel: BCUiVasWebViewViewModel by viewModel()
    private var binding: BcuiFragmentVasWebviewBinding? = null
    private lateinit var disposables: CompositeDisposable
    /**
     * Resolved lazily, with this fragment passed as the Koin parameter.
     */
    private val navigationService: NavigationService by inject { parametersOf(this@BCUiVasWebViewFragmentImpl) }
    /**
     * These values are never reset, so every later onViewCreated, such as after the view is
     * recreated, loads the last URL and card id again.
     */
    private var pendingUrl: String? = null
    private var pendingCardId: String? = null
    /**
     * Created once and only cleared, never disposed, so the set stays usable for the next view.
     */
    private val viewDisposables = CompositeDisposable()

    override fun navigateBack(): Boolean {
        // Needs the view; throws if the binding is null, before onCreateView or after onDestroyView.
        return binding!!.webView.navigateBack()
    }

    override fun load(url: String) {
        pendingUrl = url // loaded again in onViewCreated if the view does not exist yet
        try {
            binding!!.webView.load(url)
        } catch (ignored: Exception) { // view not created yet
        }
    }

    override fun setCurrentCardId(cardId: String) {
        pendingCardId = cardId
        try {
            // Kept like URLs and passed again in onViewCreated if the view does not exist yet.
            binding!!.webView.setCurrentCardId(cardId)
        } catch (ignored: Exception) { // view not created yet
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        disposables = CompositeDisposable()

        // Subscribed once per fragment instance; the dispose action added next ends it in
        // onDestroy.
        navigationService.subscribeViewRequest(viewModel.navigationRequest)

        disposables.add(Disposables.fromAction(navigationService::dispose))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = BcuiFragmentVasWebviewBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        // Clearing before nulling the binding stops location callbacks that would otherwise hit a
        // null binding.
        viewDisposables.clear()
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.dispose()
        binding = null
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read on every view creation; without arguments the view model keeps its earlier values.
        arguments?.let {
            viewModel.overlayWebViewOptions = it.getString(EXTRA_OVERLAY_WEB_VIEW_OPTIONS)
            viewModel.openedFromMainVas = it.getBoolean(EXTRA_OPENED_FROM_MAIN_VAS)
        }

        binding!!.webView.setUserAgent(viewModel.userAgent)
        binding!!.webView.callback = viewModel.webViewCallback

        viewDisposables.add(viewModel.location.subscribeMain { location ->
            binding!!.webView.setLocation(location)
        })

        viewModel.overlayWebViewOptions?.let {
            binding!!.webView.setOverlayWebViewOptions(it)
        }

        @Suppress("UNNECESSARY_NOT_NULL_ASSERTION")
        pendingUrl?.let { load(it!!) }
        pendingCardId?.let { setCurrentCardId(it) }
    }

    companion object {
        internal const val EXTRA_OVERLAY_WEB_VIEW_OPTIONS = "EXTRA_OVERLAY_WEB_VIEW_OPTIONS"
        internal const val EXTRA_OPENED_FROM_MAIN_VAS = "EXTRA_OPENED_FROM_MAIN_VAS"

        fun createInstance(options: String?, openedFromMainVas: Boolean): BCUiVasWebViewFragment {
            val f = BCUiVasWebViewFragmentImpl()
            // The capacity of 2 matches the two entries stored.
            f.arguments = Bundle(2).apply {
                putString(EXTRA_OVERLAY_WEB_VIEW_OPTIONS, options)
                putBoolean(EXTRA_OPENED_FROM_MAIN_VAS, openedFromMainVas)
            }
            return f
        }
    }
}

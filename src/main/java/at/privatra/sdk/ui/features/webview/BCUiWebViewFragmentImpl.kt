/*
 * Hosts the SDK web view in a fragment and connects it to its view model and to app-wide events.
 * In onCreate the navigation service starts consuming the view model's navigation requests. In
 * onViewCreated the fragment subscribes to web view events, hands the view model's user agent and
 * callback to the web view, then loads any URL stored earlier. Close events posted by the view
 * model come back through the notification repository and trigger navigateBack. Subscriptions are
 * split by lifetime: view-scoped ones end in onDestroyView, fragment-scoped ones in onDestroy.
 */
package at.privatra.sdk.ui.features.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentWebviewBinding
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

internal class BCUiWebViewFragmentImpl : BCUiWebViewFragment(), KoinComponent {
    /** @exclude */
    companion object {
        /** @exclude */
        fun createInstance(): BCUiWebViewFragment {
            return BCUiWebViewFragmentImpl()
        }
    }

    /**
     * Last requested URL, kept so that a load requested before the view exists is replayed in
     * onViewCreated.
     */
    private var url: String? = null

    private val viewModel by viewModel<BCUiWebViewViewModel>()

    private val navigationService by inject<NavigationService> { parametersOf(this) }
    private val notificationRepository by inject<NotificationRepository>()

    private var binding: BcuiFragmentWebviewBinding? = null
    private lateinit var disposables: CompositeDisposable
    private var viewDisposables: CompositeDisposable? = null

    /**
     * Can be called before or after the view is created: without a binding only the URL is
     * recorded.
     */
    override fun load(url: String) {
        this.url = url
        try {
            binding?.webView?.load(url)
        } catch (e : Exception) {}
    }

    /**
     * Needs a live view. It is reached from the close subscription, which exists only between
     * onViewCreated and onDestroyView.
     */
    override fun navigateBack() = binding!!.webView.navigateBack()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disposables = CompositeDisposable()

        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        // Disposing the fragment-scoped container in onDestroy also disposes the navigation
        // service.
        disposables.add(Disposables.fromAction(navigationService::dispose))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BcuiFragmentWebviewBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        viewDisposables?.dispose()
        viewDisposables = null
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
        // This subscription sits in the view-scoped disposables, so it is disposed in
        // onDestroyView.
        viewDisposables = CompositeDisposable()
        viewDisposables!!.add(
                notificationRepository.webViewEvent.subscribeMain { event ->
                    if (event is BCUiWebViewEventOnClose) {
                        navigateBack()
                    }
                })

        // The user agent and callback are set before the replayed load below, so the first page
        // request already uses them.
        binding!!.webView.setUserAgent(viewModel.userAgent)
        binding!!.webView.callback = viewModel.webViewCallback

        url?.let(::load)
    }
}

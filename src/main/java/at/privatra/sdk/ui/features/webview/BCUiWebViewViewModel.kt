/*
 * Supplies the web view's user agent and the callback that turns signals from the web view and its
 * script bridge into app actions. Requests to open external browser, mail and phone links are
 * raised as navigation requests, which the fragment's navigation service consumes. Every other
 * signal is posted to the notification repository as a web view event. Construction fails unless
 * the config has an appScheme.
 */
package at.privatra.sdk.ui.features.webview

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.ExternalBrowserRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.MailtoRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.PhoneRequest

internal class BCUiWebViewViewModel(
        settingsRepository: SettingsRepository,
        notificationRepository: NotificationRepository,
        providerRepository: ProviderRepository
) : ViewModel() {
    private val navigationRequestSource = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestSource

    val userAgent = settingsRepository.userAgent
    var isProgressBarEnabled = true

    init {
        // Precondition: a null appScheme makes construction throw IllegalStateException, so the
        // fragment cannot obtain this view model without it.
        settingsRepository.getConfig().appScheme
                ?: throw IllegalStateException("Missing Examplepay UI SDK config parameter 'appScheme'. Please set config in BCUiSDK.initialize().")
    }

    /**
     * Passed to the web view in onViewCreated. The close event posted from here is what the
     * fragment listens for to navigate back.
     */
    val webViewCallback: WebViewCallback = object : WebViewCallback {
        override fun loadExternalBrowser(url: String) {
            navigationRequestSource.raise(ExternalBrowserRequest(url))
        }

        override fun loadMailto(url: String) {
            navigationRequestSource.raise(MailtoRequest(url))
        }

        override fun loadPhone(url: String) {
            navigationRequestSource.raise(PhoneRequest(url))
        }

        override fun onClose() {
            notificationRepository.post(BCUiWebViewEventOnClose)
        }

        // The script bridge reports true for the allow and open-external-with-resume calls and
        // false for the deny call, and the value is passed on unchanged.
        override fun onAllowResume(allowResume: Boolean) {
            notificationRepository.post(BCUiWebViewEventOnAllowResume(allowResume))
        }

        override fun onError(errorType: BCUiError) {
            notificationRepository.post(BCUiWebViewEventOnError(errorType))
        }

        override fun onLoadingProgressChanged(progress: Int) {
            notificationRepository.post(BCUiWebViewEventOnLoadingProgressChanged(progress))
        }

        override fun onShowLoading(showLoading: Boolean) {
            notificationRepository.post(BCUiWebViewEventOnLoading(showLoading))
        }

        override fun onTitleUpdated(title: String) {
            notificationRepository.post(BCUiWebViewEventOnTitleUpdated(title))
        }

        // Delegates to the registered location provider and forwards its outcome to the matching
        // callback.
        override fun requestLocationPermission(success: () -> Unit, error: (Throwable) -> Unit) {
            // When no location provider is registered, the error callback is called.
            val locationProvider = providerRepository.locationProvider
            if (locationProvider == null) {
                error(IllegalStateException("No location provider is registered."))
                return
            }
            locationProvider.requestLocationPermission({ success() }, { error(it) })
        }
    }
}

/*
 * Connects the VAS web view's callback interface to the SDK's services. Page events become
 * notifications on the notification repository, and link and share actions become navigation
 * requests for the view to observe. Vibration, sound, review, settings and card checks are handed
 * to their services, repository or providers. Construction fails fast without an appScheme, then
 * tries one location fetch. That fetch, like later ones the page asks for, delivers into the
 * location relay.
 */
package at.privatra.sdk.ui.features.vas

import android.location.Location
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnOnboardingStarted
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.navigation.ChangePropertyOfCurrentBottomSheetRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.ExternalBrowserRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.MailtoRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.PhoneRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.ShareRequest
import at.privatra.sdk.ui.presentation.viewservices.review.ReviewService
import com.jakewharton.rxrelay2.BehaviorRelay

internal class BCUiVasWebViewViewModel(
    settingsRepository: SettingsRepository,
    notificationRepository: NotificationRepository,
    deviceService: DeviceService,
    reviewService: ReviewService,
    val providerRepository: ProviderRepository
) : ViewModel() {

    var overlayWebViewOptions: String? = null
    var openedFromMainVas: Boolean? = null

    /**
     * Requests are raised through this private instance and handed out only under the ViewRequest
     * type below.
     */
    private val navigationRequestImpl = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestImpl

    val userAgent = settingsRepository.getUserAgent()
    /**
     * Keeps the latest fix and replays it to each new subscriber; it stays empty until a location
     * provider delivers one.
     */
    val location: BehaviorRelay<Location> = BehaviorRelay.create()

    init {
        // Checked first, so a missing appScheme stops construction with an IllegalStateException
        // before any location work.
        if(settingsRepository.config.appScheme == null){
            throw IllegalStateException("Missing Privatra UI SDK config parameter 'appScheme'."
                    + " Please set config in BCUiSDK.initialize().")
        }
        try{
            // Uses requestUpdate false; any failure, including a missing location provider, is
            // swallowed so the view model still builds with an empty relay.
            requestLocation(false)
        } catch (e: Exception){}
    }

    /**
     * Throws when no location provider is set. A delivered location is pushed into the relay, and
     * the error callback does nothing. requestUpdate is passed through: false from init, true when
     * the page asks.
     */
    private fun requestLocation(requestUpdate: Boolean){
         (providerRepository.locationProvider
             ?: throw Exception("Location provider provider not set!")).apply {
             getLocation(
                 location::accept
                 , {}
                 , requestUpdate
             )
        }
    }

    /**
     * Handed to the web view; each method posts a notification, raises a navigation request, or
     * delegates to a service, repository or provider.
     */
    val webViewCallback = object : VasWebViewCallback {

        override fun share(content: String){
            navigationRequestImpl.raise(ShareRequest(content))
        }

        override fun onLoad(url: String) {
            notificationRepository.post(BCUiVasWebViewEventOnLoad(url))
        }

        override fun onPayment(paymentParams: String) {
            // The flag is true when overlay options are set or openedFromMainVas is exactly false.
            // For example, options null with openedFromMainVas null gives false, while options
            // null with openedFromMainVas false gives true.
            notificationRepository.post(BCUiVasWebViewEventOnPayment(
                    paymentParams, overlayWebViewOptions != null || openedFromMainVas == false))
        }

        override fun onClose() {
            notificationRepository.post(BCUiVasWebViewEventOnClose)
        }

        override fun requestReview() {
            reviewService.requestReview()
        }

        override fun onVibrate() {
            deviceService.vibrate()
        }

        override fun onSound(soundType: String) {
            deviceService.playSound(soundType)
        }

        override fun onError(errorType: BCUiError) {
           notificationRepository.post(BCUiVasWebViewEventOnError(errorType))
        }

        override fun loadMailto(url: String) {
            navigationRequestImpl.raise(MailtoRequest(url))
        }

        override fun loadPhone(url: String) {
            navigationRequestImpl.raise(PhoneRequest(url))
        }

        override fun loadExternalBrowser(url: String) {
            navigationRequestImpl.raise(ExternalBrowserRequest(url))
        }

        override fun showNavigationOfCurrentBottomSheet() {
            // Show and hide raise the same request type, with true here and false below.
            navigationRequestImpl.raise(ChangePropertyOfCurrentBottomSheetRequest(true))
        }

        override fun hideNavigationOfCurrentBottomSheet() {
            navigationRequestImpl.raise(ChangePropertyOfCurrentBottomSheetRequest(false))
        }

        override fun onTitleUpdated(title: String) {
            notificationRepository.post(BCUiVasWebViewEventOnTitleUpdated(title))
        }

        override fun onOnboarding() {
            notificationRepository.post(BCUiVasWebViewEventOnOnboarding)
            notificationRepository.post(BCUiTrackingEventOnOnboardingStarted)
        }

        override fun onRequestLocation() {
            requestLocation(true)
        }

        override fun onScanner() {
           notificationRepository.post(BCUiVasWebViewEventOnScanner)
        }

        override fun getCanPay() : Boolean {
            // Throws when no card provider is set, rather than answering false.
            return (providerRepository.cardProvider
                    ?: throw Exception("Card provider not set!")).canPay
        }

        override fun getLoyaltyData(): String? {
            return settingsRepository.getLoyaltyData()
        }

        override fun onOverlayWebView(url: String, options: String?, heightInPercent: Int, title:
            String?, miniAppId: String?
        ) {
            // A non-null miniAppId is stored before the overlay event is posted, and is not part
            // of that event; a null one leaves the stored id unchanged.
            miniAppId?.let(::setMiniAppId)
            notificationRepository.post(BCUiVasWebViewEventOnOverlayWebView(url = url, options = options,
                    heightInPercent = heightInPercent, title = title))
        }

        override fun setMiniAppId(id: String){
            settingsRepository.setMiniAppId(id)
        }
    }

}

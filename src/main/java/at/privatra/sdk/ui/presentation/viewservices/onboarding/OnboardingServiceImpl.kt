package at.privatra.sdk.ui.presentation.viewservices.onboarding

import android.content.Context

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnboarding
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOnboarding
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetWebViewNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEventForPaymentView
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.PaymentNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.TutorialNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.coroutines.runWithProgress
import at.privatra.sdk.ui.utils.rx.subscribeIO

import com.jakewharton.rxrelay2.BehaviorRelay

import kotlinx.coroutines.coroutineScope
import timber.log.Timber

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class OnboardingServiceImpl(
    private val context: Context,
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository,
    private val cardRepository: CardRepository,
    private val progressService: ProgressService,
    private val settingsRepository: SettingsRepository
) : OnboardingService {

    /**
     * Whether the PIN was just created (a new wallet); passed on to the custom onboarding provider.
     */
    private val onboardingEnabled = BehaviorRelay.createDefault(true)

    init {
        // A created PIN enables the onboarding interceptor, a verified one disables it.
        notificationRepository.pinViewEvent.subscribeIO {
            if (it is BCUiPinViewEventOnPinCreated) {
                onboardingEnabled.accept(true)
            } else if (it is BCUiPinViewEventOnPinVerified) {
                onboardingEnabled.accept(false)
            }
        }

        // The end of the tutorial and the VAS page's request rerun the onboarding check with null
        // title and URL, so the defaults in startOnboarding apply; a card asks with its own.
        notificationRepository.tutorialEvent.subscribeIO {
            interceptOnboarding(null, null)
        }

        notificationRepository.cardViewEvent.ofType(BCUiCardViewEventOnOnboarding::class.java).subscribeIO {
            interceptOnboarding(it.title.ifEmpty { null }, it.url.ifEmpty { null })
        }

        notificationRepository.vasWebViewEvent.filter { it == BCUiVasWebViewEventOnOnboarding }.subscribeIO {
            interceptOnboarding(null, null)
        }
    }

    override fun startOnboarding() {
        interceptOnboarding(null, null)
    }

    /**
     * The tutorial is given 3 s to load; a failed, late or empty one leads to the payment view.
     */
    override suspend fun showTutorial(navigationRequest: ViewRequestImpl<NavigationRequest>) {
        val tutorial = try {
            progressService.progressVisible.accept(true)
            coroutineScope { runWithProgress(this, null, 3000L) { settingsRepository.requestTutorial() } }
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            null
        } finally {
            progressService.progressVisible.accept(false)
        }
        if (tutorial?.pages?.isNotEmpty() == true) {
            navigationRequest.raise(TutorialNavigationRequest(tutorial))
        } else {
            navigationRequest.raise(PaymentNavigationRequest)
        }
    }

    // A custom onboarding provider decides whether onboarding starts; without one it starts right away
    private fun interceptOnboarding(title: String?, url: String?) {
        val customOnboardingProvider = providerRepository.customOnboardingProvider
        if (customOnboardingProvider != null) {
            // Progress is shown while the provider decides, because its answer arrives later
            // through the callback.
            progressService.forceProgress(true)
            customOnboardingProvider.getCustomOnboardingInterceptor(onboardingEnabled.value!!) { proceed ->
                continueAfterOnboardingInterceptor(proceed, title, url)
            }
        } else {
            launchOnboarding(title, url)
        }
    }

    // When onboarding is declined only the cards are reloaded
    private fun continueAfterOnboardingInterceptor(proceed: Boolean, title: String?, url: String?) {
        // The provider has answered: the hold taken in interceptOnboarding ends.
        progressService.forceProgress(false)
        if (proceed) {
            launchOnboarding(title, url)
        } else {
            cardRepository.reloadCards()
        }
    }

    private fun launchOnboarding(title: String?, url: String?) {
        // startOnboarding suspends, so it needs a coroutine; GlobalScope ties it to no screen's
        // lifecycle.
        GlobalScope.launch {
            startOnboarding(title, url)
        }
    }

    private suspend fun startOnboarding(title: String?, url: String?) {
        // An explicit URL (a card's) skips the repository lookup.
        val onboardingUrl = url ?: cardRepository.getOnboardingUrl()
        // A null or blank URL posts no navigation and is only logged.
        if (!onboardingUrl.isNullOrBlank()) {
            notificationRepository.post(
                NavigationEventForPaymentView(
                    BottomSheetWebViewNavigationRequest(
                        title ?: context.getString(R.string.bcui_onboarding_webview_title),
                        onboardingUrl,
                        false,
                        true
                    )
                )
            )
        } else {
            Timber.d("Invalid onboarding url.")
        }
    }
}

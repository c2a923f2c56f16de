package at.privatra.sdk.ui.presentation.viewservices.onboarding

import android.content.Context

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetWebViewNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEventForPaymentView
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.rx.subscribeIO

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class OnboardingServiceImpl(
    private val context: Context,
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository,
    private val cardRepository: CardRepository,
    private val progressService: ProgressService
) : OnboardingService {

    private val onboardingEnabled = yb.b.j(true)

    init {
        // Every event below reruns the onboarding check with null title and URL, so the defaults
        // in startOnboarding apply.
        notificationRepository.pinViewEvent.subscribeIO {
            interceptOnboarding(null, null)
        }

        notificationRepository.tutorialEvent.map { it.isNotEmpty() }.subscribeIO {
            interceptOnboarding(null, null)
        }

        notificationRepository.cardViewEvent.map { it.isNotEmpty() }.subscribeIO {
            interceptOnboarding(null, null)
        }

        notificationRepository.vasWebViewEvent.map { it.isNotEmpty() }.subscribeIO {
            interceptOnboarding(null, null)
        }
    }

    // A custom onboarding provider decides whether onboarding starts; without one it starts right away
    private fun interceptOnboarding(title: String?, url: String?) {
        val customOnboardingProvider = providerRepository.customOnboardingProvider
        if (customOnboardingProvider != null) {
            // Progress is shown while the provider decides, because its answer arrives later
            // through the callback.
            progressService.forceProgress(true)
            customOnboardingProvider.getCustomOnboardingInterceptor(onboardingEnabled.a.get()!!) { proceed ->
                continueAfterOnboardingInterceptor(proceed, title, url)
            }
        } else {
            launchOnboarding(title, url)
        }
    }

    // When onboarding is declined only the cards are reloaded
    private fun continueAfterOnboardingInterceptor(proceed: Boolean, title: String?, url: String?) {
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
        // An explicit URL skips the repository lookup. The calls in this class always pass null,
        // so the repository URL is used.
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
            dg.e.a.d("Invalid onboarding url.")
        }
    }
}

/*
 * Checks the onboarding service against a registered, unlocked wallet served by TokenSdkHarness.
 * setUp starts the SDK with a staging config that points at the harness host. It then builds the
 * settings repository, the card repository and OnboardingServiceImpl by hand around the harness's
 * SDK, and records the navigation requests carried by payment-view navigation events. The first
 * test follows startOnboarding to the server's onboarding page, then through a host provider that
 * declines. The second follows showTutorial to a tutorial request and, once the wallet is locked,
 * to the payment view.
 */
package at.privatra.sdk.ui.presentation.viewservices

import at.privatra.sdk.token.TokenSdkHarness
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.business.settings.SettingsRepositoryImpl
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.provider.BCUiCustomOnboardingProvider
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceServiceImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetWebViewNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEvent
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEventForPaymentView
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.PaymentNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.TutorialNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingServiceImpl
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/**
 * Onboarding and the tutorial over a registered wallet on the token server replacement (the
 * repositories are built with this test's token SDK; the Koin graph keeps the process's first).
 */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class OnboardingServiceTest {
    /**
     * The harness supplies the context, token SDK and server host. setUp starts and registers it
     * and tearDown stops it.
     */
    private val h = TokenSdkHarness()
    private lateinit var onboarding: OnboardingServiceImpl
    /**
     * Synchronized because the notification subscriber appends from the thread that posts, while
     * the test thread reads the list inside waitUntil.
     */
    private val navigations: MutableList<NavigationRequest> = Collections.synchronizedList(mutableListOf())
    /**
     * A getter, so each use reads the graph of the current SdkStart.start().
     */
    private val koin get() = KoinContext.getKoin()

    @Before
    fun setUp() {
        // start returns the config it used, and that config is set on the hand-built settings
        // repository below, so both agree on environment and host.
        val config = SdkStart.start(BCUiConfig(BCUiEnvironment.STAGING, sdkHost = TokenSdkHarness.SDK_HOST))
        h.start()
        h.registerAndUnlock()
        // Built with the harness's SDK and context instead of being taken from Koin, so the
        // onboarding service works on this test's wallet.
        val settings = SettingsRepositoryImpl(h.context, h.sdk, koin.get()).apply { this.config = config }
        val cards = CardRepositoryImpl(h.context, h.sdk, koin.get(), settings, koin.get(), koin.get(), DeviceServiceImpl(h.context, koin.get()))
        onboarding = OnboardingServiceImpl(h.context, koin.get(), koin.get(), cards, koin.get(), settings)
        // Only NavigationEventForPaymentView events are kept; other navigation events are ignored.
        koin.get<NotificationRepository>().navigationEvent.subscribe { (it as? NavigationEventForPaymentView)?.let { e -> navigations += e.navigationRequest } }
    }

    @After
    fun tearDown() {
        // The first test sets the provider on the shared ProviderRepository; clearing it here
        // stops it from intercepting later tests.
        koin.get<ProviderRepository>().customOnboardingProvider = null
        h.stop()
        SdkStart.stop()
    }

    @Test
    fun onboardingOpensTheServersPageUnlessTheHostDeclines() {
        onboarding.startOnboarding()
        // startOnboarding returns before the page request is posted, so the test polls until it
        // arrives.
        h.waitUntil("onboarding page") { navigations.isNotEmpty() }
        // single() also checks that exactly one page was requested.
        val page = navigations.single() as BottomSheetWebViewNavigationRequest
        assertTrue(page.url, page.url.contains("/onboarding"))

        // the host's interceptor is told whether the PIN was just created, and may decline
        val asked = Collections.synchronizedList(mutableListOf<Boolean>())
        // The interceptor records the flag it is given and always answers false, declining the
        // page.
        BCUiSdk.setCustomOnboardingProvider(object : BCUiCustomOnboardingProvider {
            override val customOnboardingUrlParam = ""
            override fun getCustomOnboardingInterceptor(interceptorEnabled: Boolean, completed: (Boolean) -> Unit) {
                asked += interceptorEnabled
                completed(false)
            }
        })
        val notifications = koin.get<NotificationRepository>()
        // the PIN events arrive on the IO scheduler
        notifications.post(BCUiPinViewEventOnPinVerified)
        // startOnboarding is called again on every poll because the interceptor is consulted when
        // onboarding starts. The PIN event may not have been handled by the time of an earlier
        // call.
        h.waitUntil("verified PIN seen") { onboarding.startOnboarding(); asked.last() == false }
        notifications.post(BCUiPinViewEventOnPinCreated)
        h.waitUntil("created PIN seen") { onboarding.startOnboarding(); asked.last() == true }
        // Still only the page from the start of the test: the declined starts opened nothing more.
        assertEquals(1, navigations.size)
    }

    @Test
    fun theServersTutorialIsShownAndWithoutOneThePaymentView() {
        val requests = ViewRequestImpl<NavigationRequest>()
        val raised = Collections.synchronizedList(mutableListOf<NavigationRequest>())
        requests.notifications.subscribe { raised += it }
        // showTutorial suspends, so it runs in GlobalScope and the test polls its job instead of
        // blocking.
        val job = GlobalScope.launch { onboarding.showTutorial(requests) }
        h.waitUntil("tutorial") { job.isCompleted }
        // The server's tutorial reaches the request with its two pages.
        assertEquals(2, (raised.single() as TutorialNavigationRequest).tutorial.pages.size)

        // With the wallet locked, showTutorial raises the payment view instead of a tutorial.
        h.lock()
        val again = GlobalScope.launch { onboarding.showTutorial(requests) }
        h.waitUntil("payment view") { again.isCompleted }
        // PaymentNavigationRequest is compared as the single object it is.
        assertEquals(PaymentNavigationRequest, raised.last())
    }
}

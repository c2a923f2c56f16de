/*
 * Wires a VAS web view to its view model's callback and exercises its JavaScript bridge and its
 * card switching. The bridge, registered under "privatra", reports a payment through the
 * notification repository, whose stream is subscribed before anything acts. The view model's
 * overlay options decide whether that payment is marked as coming from an overlay. A card set
 * before the page has loaded is held until onPageFinished; after that, setting a card reaches the
 * page as a javascript: URL.
 */
package at.privatra.sdk.ui.features.vas

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.injection.KoinContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MiniAppBridgeTest {

    @After
    fun stopSdk() = SdkStart.stop()

    /**
     * idleFor advances the main looper's clock by 300 ms, so delayed tasks due within that time
     * run as well as those already queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)

    @Test
    fun aPaymentOfAnOverlayMiniAppSaysSoAndACardSetBeforeThePageHasLoadedWaitsForIt() {
        SdkStart.start(BCUiConfig(BCUiEnvironment.STAGING, sdkHost = "venue", appScheme = "bluecodesampleapp"))
        val koin = KoinContext.getKoin()
        val events = koin.get<NotificationRepository>().vasWebViewEvent.test()
        // the five dependencies are whatever Koin resolves for the constructor's parameter types,
        // so SdkStart.start must come first.
        val model = BCUiVasWebViewViewModel(koin.get(), koin.get(), koin.get(), koin.get(), koin.get())
        model.overlayWebViewOptions = "{\"mode\":\"overlay\"}"
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val page = VasWebView(activity)
        activity.setContentView(page)
        page.callback = model.webViewCallback
        val web = shadowOf(page)
        // the bridge is looked up by the name the view registered it under; the cast fails if an
        // object of another type is registered there.
        val bridge = web.getJavascriptInterface("privatra") as VasWebViewJSBridge

        bridge.native_bc_initiate_payment("{\"code\":\"X1\"}")
        idle()
        val payment = events.values()[0] as BCUiVasWebViewEventOnPayment
        // the mini-app is in an overlay (it has overlay options), so the payment says so
        assertEquals("{\"code\":\"X1\"}" to true, payment.paymentParams to payment.isOverlayWebView)

        // the card before the page has loaded waits for it
        page.setCurrentCardId("card-1")
        page.load("https://localhost/miniapp")
        idle()
        assertEquals("https://localhost/miniapp", web.lastLoadedUrl)
        // the page finishing is simulated by calling the client's onPageFinished directly with the
        // loaded URL.
        web.webViewClient.onPageFinished(page, "https://localhost/miniapp")
        page.setCurrentCardId("card-2")
        // once the page has loaded, a new card id is sent at once as a switch_privatra_card call,
        // which the shadow records as the last loaded URL.
        assertEquals("javascript:switch_privatra_card(\"card-2\");", web.lastLoadedUrl)
    }
}

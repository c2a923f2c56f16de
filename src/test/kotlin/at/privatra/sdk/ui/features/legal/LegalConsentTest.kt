/*
 * Checks that the consent text built by the legal view model holds two clickable links. Tapping
 * each link asks navigation for a bottom sheet web view with that link's page. The SDK is started
 * for staging with the legal page enabled, and the requests are collected from the view model's
 * navigation notifications.
 */
package at.privatra.sdk.ui.features.legal

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetWebViewNavigationRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LegalConsentTest {

    @After
    fun stopSdk() = SdkStart.stop()

    @Test
    fun theTermsLinksOpenTheirPages() {
        SdkStart.start(BCUiConfig(BCUiEnvironment.STAGING, sdkHost = "venue", enableLegalPage = true))
        val model = KoinContext.getKoin().get<BCUiLegalViewModel>()
        // Subscribed before any click, so both requests are caught in the order of the clicks.
        val requests = model.navigationRequest.notifications.test()
        shadowOf(Looper.getMainLooper()).idle()

        val text = model.getText() as Spanned
        // The text each ClickableSpan covers is read back through its start and end offsets.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
        assertEquals(listOf("privacy policy", "terms and conditions"),
            links.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })
        // Any View serves as the click argument, so a fresh one that is never attached is used.
        links.forEach { it.onClick(View(RuntimeEnvironment.getApplication())) }

        assertEquals(listOf("https://localhost/privacy", "https://localhost/terms"),
            requests.values().map { (it as BottomSheetWebViewNavigationRequest).url })
    }
}

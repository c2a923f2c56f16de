/*
 * Robolectric tests of BCUIIRepository built from a BCUIConfig that carries the app's scheme and a
 * link. They check which retailer ids and promo codes it reads, and that an m-commerce link starts
 * no session on an unregistered SDK. They also check that sound and vibration come from the host
 * callback, and that the manifest routes payment links of the scheme to PrivatraActivity.
 */
package dk.oblarel.privatra.ui

import android.content.Intent
import android.net.Uri
import at.privatra.sdk.token.BCNotificationType
import at.privatra.sdk.ui.business.BCUIIMCommerceRepository
import at.privatra.sdk.ui.business.BCUIIRepository
import at.privatra.sdk.ui.business.BCUIITokenRepository
import at.privatra.sdk.ui.business.entities.BCUIConfig
import at.privatra.sdk.ui.business.entities.BCUIEnvironment
import at.privatra.sdk.ui.business.entities.BCUIIMainFragmentCallback
import at.privatra.sdk.ui.business.entities.BCUIINavigationItem
import dk.oblarel.privatra.HostForTests
import dk.oblarel.privatra.data.BCTokenSDKHandler
import dk.oblarel.privatra.ui.base.BCCustomApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules by which the SDK's repository reads the app's deep link (the link PrivatraActivity
 * hands on in BCUIConfig.urlScheme).
 */
@RunWith(RobolectricTestRunner::class)
class DeepLinkRulesTest {
    @Before
    fun freshStart() = HostForTests.freshStart()

    /**
     * A host callback with empty handlers. Only isSound and isVibration give fixed answers, which
     * the last test reads back through the repository.
     */
    private val host = object : BCUIIMainFragmentCallback {
        override fun overrideNavigation(title: String?, leftItem: BCUIINavigationItem?, rightItem: BCUIINavigationItem?) {}
        override fun resetNavigation() {}
        override fun onError(exception: Exception) {}
        override fun onReceiveNotification(identifier: Long, title: String, message: String, isError: Boolean, notificationType: BCNotificationType) {}
        override fun onReset() {}
        override fun isSound() = true
        override fun isVibration() = false
    }

    /**
     * Builds a new repository per call, with the link as the last BCUIConfig argument; null means
     * no link. The m-commerce and token repositories passed in are the singletons that freshStart
     * reset.
     */
    private fun open(link: String?) = BCUIIRepository.createInstance(
        BCUIConfig(BCCustomApplication.getAppScheme(), host, BCTokenSDKHandler.SDK_HOST, BCUIEnvironment.SANDBOX, link),
        BCUIIMCommerceRepository.getInstance(),
        BCUIITokenRepository.getInstance(),
    )

    @Test
    fun retailerAndPromoCodeLinksOfTheAppsScheme() {
        // The value comes from the query parameter: retailerId on the retailer host, code on the
        // promocode host.
        assertEquals("4711", open("bluecodesampleapp://retailer?retailerId=4711").retailerId)
        assertEquals("SUMMER", open("bluecodesampleapp://promocode?code=SUMMER").promoCode)
        // another app's scheme is not read, nor a link without its parameter
        assertNull(open("otherapp://retailer?retailerId=4711").retailerId)
        assertNull(open("bluecodesampleapp://retailer").retailerId)
        // With no link at all, the promo code is null.
        assertNull(open(null).promoCode)
    }

    @Test
    fun mCommerceLinksNeedARegisteredSdk() {
        // Ends any running session first, so the assertion shows that this link alone started
        // none.
        BCUIIMCommerceRepository.getInstance().finishMCommerceSession()
        open("bluecodesampleapp://payment-request?code=QR1&x-success=merchant://ok&x-cancel=merchant://cancel")
        assertFalse(BCUIIMCommerceRepository.getInstance().isMCommerceSession())
    }

    @Test
    fun aPaymentLinkOfTheAppsSchemeOpensPrivatraActivity() {
        // The scheme is taken from getAppScheme, so the check follows the scheme the app is
        // configured with.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("${BCCustomApplication.getAppScheme()}://payment-request?code=QR1"))
        // resolveActivity matches the link against the manifest's intent filters. The !! fails the
        // test if no activity accepts it.
        assertEquals(PrivatraActivity::class.java.name, RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)!!.activityInfo.name)
    }

    @Test
    fun soundAndVibrationComeFromTheHost() {
        val repository = open(null)
        // Both values come straight from the host's isSound and isVibration.
        assertTrue(repository.isSoundEnabled)
        assertFalse(repository.isVibrateEnabled)
    }
}

package at.privatra.sdk.ui.wallet

import android.app.Activity
import android.net.Uri
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.ui.BCMCommerceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An m-commerce session opened by a link and the way back to the calling app. */
@RunWith(RobolectricTestRunner::class)
class MCommerceReturnTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val manager = BCMCommerceManager.Builder.create()
    private val returns = "x-success=shop%3A%2F%2Fok&x-error=shop%3A%2F%2Ffailed&x-cancel=shop%3A%2F%2Fcancel"

    private fun returnedTo() = shadowOf(activity).nextStartedActivity?.dataString

    @Test
    fun aBarcodeRequestReturnsTheBarcodeToTheCallingApp() {
        manager.initWithIntentData(Uri.parse("venue://request-barcode?mcomToken=T1&price=250&merchant=Shop&$returns"))
        assertTrue(manager.isMCommerceSession)
        assertEquals(BCMCommerceManager.RequestType.BARCODE_REQUEST, manager.requestType)
        assertEquals(250, manager.data.price)

        manager.finishWithSuccess(activity, "", "98765")
        assertEquals("shop://ok?code=98765", returnedTo())
        assertFalse(manager.isMCommerceSession)
    }

    @Test
    fun errorsAndCancelsGoToTheirOwnUrlsAndALinkWithoutThemJustEnds() {
        manager.initWithIntentData(Uri.parse("venue://payment-request?code=QR1&$returns"))
        assertEquals(BCMCommerceManager.RequestType.PAYMENT_REQUEST, manager.requestType)
        manager.finishWithError(activity, BCTokenException("NO_ACTIVE_CARD"))
        assertEquals("shop://failed?error=NO_ACTIVE_CARD", returnedTo())

        manager.initWithIntentData(Uri.parse("venue://request-barcode?$returns"))
        manager.finishWithCancel(activity)
        assertEquals("shop://cancel", returnedTo())

        manager.initWithIntentData(Uri.parse("venue://request-barcode?mcomToken=T2"))
        manager.finishWithCancel(activity)
        assertNull(returnedTo())
        assertFalse(manager.isMCommerceSession)
    }
}

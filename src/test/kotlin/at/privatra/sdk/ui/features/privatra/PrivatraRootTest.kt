package at.privatra.sdk.ui.features.privatra

import android.content.Context
import android.net.ConnectivityManager
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnSdkResetClicked
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetDialogNavigationRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivatraRootTest {

    @After
    fun stopSdk() = SdkStart.stop()

    @Test
    fun anSdkResetAsksFirstThenWipesTheWalletAndSaysSo() {
        SdkStart.start()
        // offline the token SDK resets its local data at once and reports it through its reset callback
        val connectivity = BCTokenManager.Instance.instance.context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val model = KoinContext.getKoin().get<BCUiPrivatraViewModel>()
        val requests = model.navigationRequest.notifications.test()
        val messages = model.messageRequest.notifications.test()

        KoinContext.getKoin().get<NotificationRepository>().post(BCUiPaymentViewEventOnSdkResetClicked)
        requests.awaitCount(1)
        val confirm = requests.values().single() as BottomSheetDialogNavigationRequest
        assertEquals("Reset app", confirm.title)
        assertEquals(listOf("Cancel", "Reset app"), confirm.model.actions.map { it.title })
        assertTrue(messages.values().isEmpty())

        confirm.model.actions.last().action!!()
        messages.awaitCount(1)
        assertEquals("App reset", (messages.values().single() as DialogRequest).model.title)
    }
}

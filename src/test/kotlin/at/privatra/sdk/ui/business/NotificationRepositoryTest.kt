/*
 * Checks that a tracking event posted to the notification repository reaches a receiver the host
 * registered with LocalBroadcastManager for BCUiTrackingEvent.actionName. It also checks that
 * toBCUiEvent turns that broadcast back into the same event type, with its contractId intact.
 */
package at.privatra.sdk.ui.business

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiTrackingEvent
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnPaymentSuccessful
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.notification.toBCUiEvent
import at.privatra.sdk.ui.injection.KoinContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationRepositoryTest {

    @After
    fun stopSdk() = SdkStart.stop()

    @Test
    fun aTrackingEventReachesTheHostsReceiver() {
        SdkStart.start()
        val received = mutableListOf<BCUiEvent?>()
        val host = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent.toBCUiEvent()
            }
        }
        // Uses the Koin graph's Context, so the receiver is on the same LocalBroadcastManager
        // instance the repository is expected to send through.
        val broadcasts = LocalBroadcastManager.getInstance(KoinContext.getKoin().get<Context>())
        broadcasts.registerReceiver(host, IntentFilter(BCUiTrackingEvent.actionName))

        KoinContext.getKoin().get<NotificationRepository>().post(BCUiTrackingEventOnPaymentSuccessful("order-7"))
        // LocalBroadcastManager delivers through a main-looper handler, so the looper is idled to
        // run the delivery before the assert.
        shadowOf(Looper.getMainLooper()).idle()

        // single() also fails if the event arrived twice or not at all.
        assertEquals("order-7", (received.single() as BCUiTrackingEventOnPaymentSuccessful).contractId)
        // an intent without the SDK's extra is no SDK event
        assertNull(Intent(BCUiTrackingEvent.actionName).toBCUiEvent())
    }
}

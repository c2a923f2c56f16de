/*
 * Checks the device service's sound and vibration against the user's switches, and the
 * notification service's delayed payment notice. Each test starts the SDK and takes its services
 * and system managers from the Koin graph. Results are observed through Robolectric shadows: media
 * sources recorded by ShadowMediaPlayer, the vibrator's state, the next scheduled alarm and the
 * posted notifications.
 */
package at.privatra.sdk.ui.presentation.viewservices

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.VibratorManager
import at.privatra.sdk.ui.SdkStart
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.injection.KoinContext
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PaymentFeedbackServicesTest {

    @After
    fun stopSdk() = SdkStart.stop()

    /**
     * A getter, so each access reads the graph started by the current test.
     */
    private val koin get() = KoinContext.getKoin()
    private val context: Context get() = koin.get()

    @Test
    fun soundAndVibrationFollowTheUsersSettings() {
        SdkStart.start()
        val device = koin.get<DeviceService>()
        val user = koin.get<UserRepository>()
        val played = mutableListOf<DataSource>()
        // Every data source handed to the media player is recorded, so an empty list shows that no
        // sound was attempted.
        ShadowMediaPlayer.setMediaInfoProvider { source -> played += source; ShadowMediaPlayer.MediaInfo(300, 0) }
        val vibrator = (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator

        // With both switches off, neither playSound nor vibrate may reach the media player or the
        // vibrator.
        user.canPlaySound = false
        user.canVibrate = false
        device.playSound("YES")
        device.vibrate()
        assertTrue(played.isEmpty())
        assertFalse(shadowOf(vibrator).isVibrating)

        // (playing needs the sound asset's file descriptor, which Robolectric's media player reads
        // only with java.io opened to it: --add-opens java.base/java.io=ALL-UNNAMED)
        user.canVibrate = true
        // Only vibration is switched back on; sound stays off.
        device.vibrate()
        // The duration the shadow reports is the length the service vibrates for.
        assertEquals(400L, shadowOf(vibrator).milliseconds)
    }

    @Test
    fun thePaymentSuccessNotificationIsPostedWhenTheAlarmFires() {
        SdkStart.start()
        val notifications = koin.get<NotificationService>()

        // Scheduling only sets an alarm; nothing is posted yet, as the next check shows.
        notifications.schedulePaymentSuccess(context, "Stadium Shop", "12.50 EUR")
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        val alarm = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()
        // Firing the alarm's PendingIntent by hand delivers what posts the notification, and
        // idling the main looper lets it run.
        alarm!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()

        val posted = shadowOf(manager).allNotifications.single()
        // The text puts the amount before the merchant, although they were passed merchant first.
        assertEquals("You paid 12.50 EUR at Stadium Shop.", shadowOf(posted).contentText)
        // By the time the notification is posted, its channel exists under this id.
        assertNotNull(manager.getNotificationChannel("BCUiNotificationServiceChannel"))
    }
}

/*
 * Posts a payment-success notification five seconds after it is asked for, by sending the built
 * notification through the alarm service and back into this receiver. schedulePaymentSuccess
 * builds the Notification, puts it in an explicit broadcast intent and sets a wake-up alarm. When
 * that alarm fires, onReceive takes the notification out, makes sure the channel exists and posts
 * it. The two halves share only the companion constants.
 */
package at.privatra.sdk.ui.presentation.viewservices.notification

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.injection.KoinComponent

import org.koin.core.component.inject

internal class NotificationServiceImpl : BroadcastReceiver(), NotificationService, KoinComponent {

    private val providerRepository: ProviderRepository by inject()


    override fun createNotificationChannel(context: Context) {
        // Channels exist only from API 26 on. Creating an existing channel again is allowed, so
        // onReceive can call this before every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.bcui_notification_paymentSuccess_channel_name)
            val description = context.getString(R.string.bcui_notification_paymentSuccess_channel_description)
            // From API 26 on, this channel importance governs, not the builder's PRIORITY_MAX.
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(BCUiNOTIFICATION_CHANNEL, name, importance).apply {
                setDescription(description)
            }
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra or one that is not a Notification posts nothing.
        val notification = intent.getParcelableExtra<Parcelable>(NOTIFICATION_EXTRA)
        (notification as? Notification)?.let {
            createNotificationChannel(context)
            val notificationManager = NotificationManagerCompat.from(context)
            // The fixed ID 1 makes each new notification replace the one shown before.
            notificationManager.notify(BCUiNOTIFICATION_ID, it)
        }
    }

    override fun schedulePaymentSuccess(context: Context, merchant: String, amount: String) {
        // The delay counts on elapsed realtime, so time spent asleep counts too.
        val delay = 5000L

        val enabledNotificationIntent = Intent(context, NotificationServiceImpl::class.java)

        val message = context.getString(R.string.bcui_notification_paymentSuccess_message, merchant, amount)
        val builder = NotificationCompat.Builder(context, BCUiNOTIFICATION_CHANNEL)
            .setSmallIcon(providerRepository.customImageProvider?.notificationIcon ?: R.drawable.bcui_ic_privatra_notification)
            .setColor(providerRepository.customImageProvider?.notificationIconBackgroundColor ?: 0)
            .setContentTitle(context.getString(R.string.bcui_notification_paymentSuccess_title))
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_MAX)

        // Without a launch activity this is null, and the notification then has no tap action.
        val intent =
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.also {
                it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        intent?.let {
            val resultPendingIntent = PendingIntent.getActivity(context, 0, it, pendingIntentFlags)
            builder.setContentIntent(resultPendingIntent)
            builder.setAutoCancel(true)
        }

        enabledNotificationIntent.putExtra(NOTIFICATION_EXTRA, builder.build())
        // Request code 0 with FLAG_UPDATE_CURRENT gives back an equal PendingIntent, and set
        // replaces its earlier alarm. For example, two calls 2 s apart post only the second
        // notification, 5 s after that call.
        val broadcast = PendingIntent.getBroadcast(context, 0, enabledNotificationIntent, pendingIntentFlags)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, broadcast
        )
    }

    companion object {
        private const val BCUiNOTIFICATION_CHANNEL = "BCUiNotificationServiceChannel"
        private const val BCUiNOTIFICATION_ID = 1
        private const val NOTIFICATION_EXTRA = "NOTIFICATION_EXTRA"
        /**
         * FLAG_IMMUTABLE states the mutability that API 31+ requires on PendingIntents.
         */
        private const val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT.or(PendingIntent.FLAG_IMMUTABLE)
    }

}

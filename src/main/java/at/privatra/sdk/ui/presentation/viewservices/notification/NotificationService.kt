package at.privatra.sdk.ui.presentation.viewservices.notification

import android.content.Context

/**
 * The system notification that tells the user a payment succeeded.
 */
interface NotificationService {
    fun createNotificationChannel(context: Context)
    fun schedulePaymentSuccess(context: Context, merchant: String, amount: String)
}

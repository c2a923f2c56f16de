/*
 * Uploads one local video, named by its URI in the input data, to Azure Storage as a foreground
 * background job, showing progress in a notification. doWork picks a random notification id and
 * runs doUpload. doUpload first promotes the worker to the foreground, then streams the file
 * through AzureStorageRestHandler. It ends in setResultSuccess or setResultFailure, which delete
 * the local file and replace the progress notification with a final one. Failures are reported
 * only through logs and that notification; the WorkManager result is success whenever the upload
 * coroutine completes normally.
 */
package dk.oblarel.venue.handlers.azurestorage.upload

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dk.oblarel.venue.R
import dk.oblarel.venue.handlers.azurestorage.AzureStorageHelper
import dk.oblarel.venue.handlers.azurestorage.AzureStorageRestHandler
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import timber.log.Timber

class UploadWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    companion object {
        const val EXTRAS_URI = "EXTRAS_URI"
    }

    /**
     * Set in doUpload before any notification is shown; createChannel and all notify or cancel
     * calls depend on it being assigned first.
     */
    private lateinit var mNotificationManager: NotificationManager

    override suspend fun doWork(): Result = coroutineScope {
        AzureStorageHelper.init(applicationContext)
        val videoUri = Uri.parse(inputData.getString(EXTRAS_URI))
        val filename = AzureStorageHelper.filenameFactory(applicationContext, videoUri)
        // The same random id is used for the foreground notification and every progress update, so
        // each update replaces the previous one.
        val id = Random.nextInt()

        val upload = async { doUpload(videoUri, filename, id) }

        // Runs only when the upload coroutine ends with an exception, for example cancellation
        // from the notification's cancel button. runBlocking lets the suspending cleanup run from
        // this non-suspending handler.
        upload.invokeOnCompletion {
            if (it != null) {
                val message = it.message ?: "Completion exception: $it"
                FirebaseCrashlytics.getInstance().log(message)
                Timber.e(message)
                runBlocking {
                    setResultFailure(videoUri, filename, id)
                }
            }
        }

        upload.await()

        // Returned even after a failed upload, because doUpload handles its own failures and
        // reports them by notification.
        return@coroutineScope Result.success()
    }

    /**
     * Gets the notification manager and enters the foreground first, because the upload must not
     * start unless foreground promotion succeeded; if it fails, cleanup runs and the upload is
     * skipped.
     */
    private suspend fun doUpload(videoUri: Uri, filename: String, notificationId: Int) {
        try {
            mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val foregroundInfo = createForegroundInfo(notificationId)
            setForeground(foregroundInfo)
        } catch (e: Exception) {
            val message = e.message ?: "Unhandled exception: $e"
            FirebaseCrashlytics.getInstance().log(message)
            Timber.e(e)
            setResultFailure(videoUri, filename, notificationId)
            return
        }

        try {
            val videoReader = AzureStorageHelper.getInputReaderFromUri(applicationContext, videoUri)
            val success = AzureStorageRestHandler.uploadFile(filename, videoReader) { progress ->
                if (progress != AzureStorageRestHandler.UPLOADFILE_ERROR_PROGRESS) {
                    showUploadProgressNotification(notificationId, progress)
                }
            }
            if (success) {
                setResultSuccess(videoUri, filename, notificationId)
            } else {
                setResultFailure(videoUri, filename, notificationId)
            }
        } catch (e: Exception) {
            val message = e.message ?: "Unhandled exception: $e"
            FirebaseCrashlytics.getInstance().log(message)
            Timber.e(e)
            setResultFailure(videoUri, filename, notificationId)
        }
    }

    private fun setResultSuccess(videoUri: Uri, filename: String, notificationId: Int) {
        AzureStorageHelper.deleteLocalFile(applicationContext, videoUri)
        val message = applicationContext.getString(R.string.notification_video_upload_finished)
        showUploadFinishedNotification(notificationId, message)
    }

    /**
     * Removes both the local copy and the partly uploaded remote file; if the remote delete fails,
     * it only logs a warning and still shows the failure notification.
     */
    private suspend fun setResultFailure(videoUri: Uri, filename: String, notificationId: Int) {
        AzureStorageHelper.deleteLocalFile(applicationContext, videoUri)
        val success = AzureStorageRestHandler.deleteFile(filename)
        if (!success) {
            Timber.w("Failed to delete file on Azure after a failed upload. Will cause an invalid file to exist on Azure Storage")
            FirebaseCrashlytics.getInstance().log("Failed to delete file on Azure after a failed upload. Will cause an invalid file to exist on Azure Storage")
        }
        val message = applicationContext.getString(R.string.notification_video_upload_failed)
        showUploadFinishedNotification(notificationId, message)
    }

    private fun showUploadProgressNotification(notificationId: Int, progress: Double) {
        val notificationBuilder = notificationBuilderFactory()
            .addCancelButton()
            .setProgress(100, progress.roundToInt(), false)
        mNotificationManager.notify(notificationId, notificationBuilder.build())
    }

    private fun showUploadFinishedNotification(notificationId: Int, message: String) {
        // Removes the ongoing progress notification. The result is then posted under a fresh
        // random id, so it is not bound to the foreground notification's id.
        mNotificationManager.cancel(notificationId)
        val notificationBuilder = notificationBuilderFactory()
            .setOngoing(false)
            .setContentText(message)
            .setAutoCancel(true)
        val newId = Random.nextInt()
        mNotificationManager.notify(newId, notificationBuilder.build())
    }

    private fun createForegroundInfo(notificationId: Int): ForegroundInfo {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }
        val builder = notificationBuilderFactory().addCancelButton()
        return ForegroundInfo(notificationId, builder.build())
    }

    private fun NotificationCompat.Builder.addCancelButton(): NotificationCompat.Builder {
        // id is this worker's WorkManager id, so the intent cancels only this upload request.
        val intent = WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
        this.addAction(android.R.drawable.ic_delete, applicationContext.getString(R.string.button_cancel), intent)
        return this
    }

    private fun notificationBuilderFactory(): NotificationCompat.Builder {
        val message = applicationContext.resources.getString(R.string.notification_video_upload_message)
        val title = applicationContext.resources.getString(R.string.notification_video_upload_title)

        // The channel id must match the one created in createChannel, or the notification has no
        // channel on Android O and later.
        return NotificationCompat.Builder(applicationContext, "VIDEO_UPLOAD_CHANNEL_ID")
            .setContentTitle(title)
            .setTicker(title)
            .setContentText(message)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setOngoing(true)
    }

    private fun createChannel() {
        val name = applicationContext.resources.getString(R.string.notification_video_upload_title)
        val description = applicationContext.resources.getString(R.string.notification_video_upload_title)
        // Low importance keeps the frequent progress updates from making sound; re-creating a
        // channel with an existing id updates it rather than adding a duplicate.
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel =
            NotificationChannel("VIDEO_UPLOAD_CHANNEL_ID", name, importance)
        channel.description = description
        mNotificationManager.createNotificationChannel(channel)
    }

}

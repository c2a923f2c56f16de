package dk.oblarel.venue.handlers.azurestorage.upload

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.firebase.provider.FirebaseInitProvider
import dk.oblarel.venue.MainScreen
import dk.oblarel.venue.MainScreen.iso
import dk.oblarel.venue.MainScreen.waitFor
import dk.oblarel.venue.R
import dk.oblarel.venue.mvp.views.activities.MainActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.azure.AzureFileServer
import stubs.venue.VenueServer

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** A tap on the record button; the camera app (a device) is the test: it records into the Uri it was given. */
    private fun record(main: MainActivity, content: ByteArray): Uri {
        main.findViewById<View>(R.id.fragment_list_fab).performClick()
        val capture = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.action)
        assertEquals(9000, capture.requestCode)
        val video = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        File(app.filesDir, "videos/" + video.lastPathSegment).writeBytes(content)
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, Intent().setData(video))
        return video
    }

    private fun waitForNotification(text: Int) = waitFor("the notification") {
        notifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == app.getString(text) }
    }

    @Test
    fun aRecordedVideoIsUploadedInChunksAndTheLocalCopyDeletedAlsoWhenTheUploadFails() {
        WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(app.packageName).build())
        Robolectric.buildContentProvider(FileProvider::class.java).create()
        Robolectric.buildContentProvider(FirebaseInitProvider::class.java).create()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        VenueServer().start().use { server ->
            server.addHomeElement("1", "nextgame", mapOf("title" to "Nord - Syd", "startTime" to iso(-600_000)))
            val main = MainScreen.open(server, null, arrayOf("HOME", "Hjem"))
            waitFor("the record button") { main.findViewById<View>(R.id.fragment_list_fab)?.visibility == View.VISIBLE }
            val content = ByteArray(9_000_000) { (it % 251).toByte() }

            AzureFileServer("exampleaccount", app.getString(R.string.azure_storage_account_key)).start().use { azure ->
                val video = record(main, content)
                waitForNotification(R.string.notification_video_upload_finished)
                assertArrayEquals(content, azure.file("mobilevideos", "1_" + video.lastPathSegment))
                assertEquals(3, azure.log().count { it.contains("?comp=range ") && it.endsWith(" 201") })
                assertFalse(File(app.filesDir, "videos/" + video.lastPathSegment).exists())
            }

            // a service that doesn't take the app's signature: nothing is stored, the local copy goes all the same
            AzureFileServer("exampleaccount", "b3RoZXIta2V5").start().use { azure ->
                val video = record(main, content)
                waitForNotification(R.string.notification_video_upload_failed)
                assertNull(azure.file("mobilevideos", "1_" + video.lastPathSegment))
                assertFalse(File(app.filesDir, "videos/" + video.lastPathSegment).exists())
            }
        }
    }
}

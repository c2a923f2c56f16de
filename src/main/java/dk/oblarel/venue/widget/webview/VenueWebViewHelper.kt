/*
 * Manages a "webviewfiles" folder inside the app's files directory that holds temporary .jpg
 * files, handed out as FileProvider content URIs, and empties that folder on request. Both public
 * methods get the folder through getWebviewFilesDir, which creates it when missing.
 */
package dk.oblarel.venue.widget.webview

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File
import java.util.UUID

import timber.log.Timber

class VenueWebViewHelper {
    companion object {

        /**
         * Delete all temporary image files
         */
        @JvmStatic
        fun cleanWebviewFilesDir(context: Context){
            // list() returns null when the folder cannot be read, and then nothing is deleted;
            // each name is joined back onto dir, and failed deletes are ignored.
            val dir = getWebviewFilesDir(context)
            dir.list()?.forEach {
                File(dir, it).delete()
            }
        }

        /**
         * Get the webview files dir
         */
        private fun getWebviewFilesDir(context: Context): File {
            // Get the images save directory
            val dir = File(context.filesDir, "webviewfiles")

            // Starts true for an existing folder; otherwise it takes the result of mkdir.
            var directoryReady = dir.exists()
            if(!dir.exists()){
                directoryReady = dir.mkdir()
            }
            // A failure is only logged, so the returned File may not exist and later file creation
            // throws.
            if(!directoryReady){
                Timber.e("Unable to create directory for temp webview files")
                FirebaseCrashlytics.getInstance().log("Unable to create directory for temp webview files")
            }
            return dir
        }

        /**
         * Create a temp file to hold a temp image
         */
        @JvmStatic
        fun createTempWebviewFile(context: Context): Uri? {
            // The authority is the package name plus ".fileprovider", and getUriForFile throws
            // when no provider with that authority covers this folder.
            return try {
                // createTempFile adds random characters after the UUID prefix, so each call yields
                // a new, empty file.
                val dir = getWebviewFilesDir(context)
                //Now create the temp file
                val file = File.createTempFile(UUID.randomUUID().toString(), ".jpg", dir)
                // Get the provider
                FileProvider.getUriForFile(context, context.applicationContext.packageName + ".fileprovider", file)
            } catch (ex: Exception) {
                // Any exception is caught and turned into a null result, so callers must handle
                // null.
                Timber.e(ex)
                FirebaseCrashlytics.getInstance().log("Unable to create temp local file for video")
                null
            }
        }
    }
}

package dk.oblarel.venue.handlers.azurestorage

import android.content.Context
import android.net.Uri
import android.util.Base64

import androidx.core.content.FileProvider

import dk.oblarel.venue.R
import dk.oblarel.venue.services.configuration.ClubConfigurationService

import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The Azure file service account (settings azure_storage_account_url and _key, read by init) and its SharedKey
 * signing; the local video files, shared through the app's FileProvider.
 */
object AzureStorageHelper {
    private const val ACCOUNT_NAME = "exampleaccount"
    const val API_VERSION = "2018-11-09"

    lateinit var accountUrl: String
        private set
    private lateinit var mAccountKey: ByteArray

    /**
     * Reads the account's settings; runs before AzureStorageRestHandler is first used (UploadWorker.doWork).
     */
    fun init(context: Context) {
        accountUrl = context.getString(R.string.azure_storage_account_url)
        mAccountKey = Base64.decode(context.getString(R.string.azure_storage_account_key), Base64.DEFAULT)
    }

    /**
     * The x-ms- headers of a request that sends no others.
     */
    fun getCanonicalHeadersString(date: Date): String {
        return "x-ms-date:${getDateHeaderText(date)}\nx-ms-version:$API_VERSION"
    }

    /**
     * The string to sign: the verb, the standard headers of which only Content-Length is sent (empty when there
     * is no body), the canonical x-ms- headers and the canonical resource.
     */
    fun getSigningString(method: String, contentLength: String? = null, canonicalHeadersString: String,
                         canonicalizedResourceString: String): String {
        return listOf(method, "", "", contentLength ?: "", "", "", "", "", "", "", "", "",
            canonicalHeadersString, canonicalizedResourceString).joinToString("\n")
    }

    fun getAuthorizationHeader(signingString: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(mAccountKey, "HmacSHA256"))
        val signature = Base64.encodeToString(mac.doFinal(signingString.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        return "SharedKey $ACCOUNT_NAME:$signature"
    }

    fun getDateHeaderText(date: Date): String {
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("GMT")
        return format.format(date)
    }

    /**
     * The remote name of a video: the selected club's venue id and the local file's name.
     */
    fun filenameFactory(context: Context, uri: Uri): String {
        return "${ClubConfigurationService.getSelectedClub(context)?.venueId}_${uri.lastPathSegment}"
    }

    fun getInputReaderFromUri(context: Context, uri: Uri): InputStream {
        return context.contentResolver.openInputStream(uri)!!
    }

    fun deleteLocalFile(context: Context, uri: Uri) {
        context.contentResolver.delete(uri, null, null)
    }

    /**
     * A new empty file for the camera app to record into, as a content Uri of the app's FileProvider.
     */
    @JvmStatic
    fun createTempLocalFile(context: Context): Uri {
        val dir = File(context.filesDir, "videos")
        dir.mkdirs()
        val file = File.createTempFile(UUID.randomUUID().toString(), ".mp4", dir)
        return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }
}

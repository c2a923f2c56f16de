/*
 * Wraps the Azure File Storage REST API in suspend functions that list, create and delete shares,
 * and create, write, read and delete files. Each call takes one Date, builds canonical header and
 * resource strings, has AzureStorageHelper turn them into an authorization header, and calls the
 * Retrofit interface with that header, the same date text and the API version. Failed responses
 * have their error body logged before the result is returned or unwrapped. uploadFile chains the
 * steps: it makes sure the share exists, creates a file of the full length, then passes the stream
 * to AzureStorageUploadJob.
 */
package dk.oblarel.venue.handlers.azurestorage

import dk.oblarel.venue.handlers.azurestorage.dto.ListDirectoriesAndFilesDto
import dk.oblarel.venue.handlers.azurestorage.dto.ShareDto
import dk.oblarel.venue.handlers.azurestorage.dto.SharesDto
import dk.oblarel.venue.handlers.azurestorage.upload.AzureStorageUploadHelper
import dk.oblarel.venue.handlers.azurestorage.upload.AzureStorageUploadJob

import java.io.InputStream
import java.util.Date

import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

import timber.log.Timber

object AzureStorageRestHandler {
    private const val ACCOUNT_NAME = "exampleaccount"

    /**
     * Retrofit rejects a base URL that does not end in a slash, and that check runs when the
     * object is first touched.
     */
    private val BASE_URL = AzureStorageHelper.accountUrl

    private const val SHARE_NAME = "mobilevideos"

    private val mHttpClient = OkHttpClient()
            .newBuilder()
            .addInterceptor(HttpLoggingInterceptor())
            .build()

    private val mAzureStorage: IAzureStorageInterface

    /**
     * Runs once, on first access to the object, so every function shares one client and one
     * interface proxy.
     */
    init {
        val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(mHttpClient)
                .build()
        mAzureStorage = retrofit.create(IAzureStorageInterface::class.java)
    }

    suspend fun getShares(): SharesDto {
        // One Date feeds both the signed string and the x-ms-date header, so the two cannot
        // differ.
        val date = Date()
        val canonicalHeadersString = AzureStorageHelper.getCanonicalHeadersString(date)
        // Account path, then the comp=list query parameter written as a "name:value" line; it must
        // describe the query getShares sends, or the signature will not match.
        val canonicalizedResourceString = "/$ACCOUNT_NAME/\ncomp:list"
        val signing = AzureStorageHelper.getSigningString(method = "GET", canonicalHeadersString = canonicalHeadersString, canonicalizedResourceString = canonicalizedResourceString)
        val authorizationHeader = AzureStorageHelper.getAuthorizationHeader(signing)
        val dateHeaderText = AzureStorageHelper.getDateHeaderText(date)

        // The same API version goes into the hand-built canonical headers of createFile and
        // uploadFileChunk.
        val getShares = mAzureStorage.getShares(authorization = authorizationHeader, msDate = dateHeaderText, msVersion = AzureStorageHelper.API_VERSION)
        logIfError(getShares)

        // A failed call has already been logged; the !! then throws NullPointerException instead
        // of returning an empty list.
        val body = getShares.body()
        return body!!
    }

    /**
     * Returns false instead of throwing on any non-2xx response, for example when the share
     * already exists.
     */
    suspend fun createShare(shareName: String = SHARE_NAME): Boolean {
        val date = Date()
        val canonicalHeadersString = AzureStorageHelper.getCanonicalHeadersString(date)
        val canonicalizedResourceString = "/$ACCOUNT_NAME/$shareName\nrestype:share"
        val signing = AzureStorageHelper.getSigningString(method = "PUT", canonicalHeadersString = canonicalHeadersString, canonicalizedResourceString = canonicalizedResourceString)
        val authorizationHeader = AzureStorageHelper.getAuthorizationHeader(signing)
        val dateHeaderText = AzureStorageHelper.getDateHeaderText(date)

        val createShare: Response<Void?> = mAzureStorage
                .createShare(share = shareName, authorization = authorizationHeader, msDate = dateHeaderText, msVersion = AzureStorageHelper.API_VERSION)
        logIfError(createShare)
        return createShare.isSuccessful
    }

    /**
     * Costs one listing when the share exists, and two listings plus one create otherwise.
     * createShare's result is ignored; if the second listing still lacks the share, the !! throws.
     * For example, with only "other" present, it creates "mobilevideos" and returns the entry from
     * the fresh listing.
     */
    suspend fun getOrCreateShare(shareName: String = SHARE_NAME): ShareDto {
        val shares = getShares()
        val share = shares.shares.firstOrNull { it.name == shareName }
        if (share != null) {
            return share
        } else {
            createShare(shareName)
            return getShares().shares.firstOrNull { it.name == shareName }!!
        }
    }

    suspend fun deleteShare(shareName: String = SHARE_NAME): Boolean {
        val date = Date()
        val canonicalHeadersString = AzureStorageHelper.getCanonicalHeadersString(date)
        val canonicalizedResourceString = "/$ACCOUNT_NAME/$shareName\nrestype:share"
        val signing = AzureStorageHelper.getSigningString(method = "DELETE", canonicalHeadersString = canonicalHeadersString, canonicalizedResourceString = canonicalizedResourceString)
        val authorizationHeader = AzureStorageHelper.getAuthorizationHeader(signing)
        val dateHeaderText = AzureStorageHelper.getDateHeaderText(date)

        val deleteShare = mAzureStorage
                .deleteShare(share = shareName, authorization = authorizationHeader, msDate = dateHeaderText, msVersion = AzureStorageHelper.API_VERSION)
        logIfError(deleteShare)
        return deleteShare.isSuccessful
    }

    /**
     * contentLength is the file's total size in decimal text. The file is created at that size and
     * its bytes are filled later by uploadFileChunk range writes.
     */
    suspend fun createFile(filename: String, contentLength: String): Boolean {
        val date = Date()
        // Built by hand because this request adds x-ms-content-length and x-ms-type; the names are
        // in alphabetical order. The date text comes from the same Date as dateHeaderText, so both
        // are equal.
        val canonicalHeadersString = "x-ms-content-length:$contentLength\nx-ms-date:${AzureStorageHelper.getDateHeaderText(date)}\nx-ms-type:file\nx-ms-version:${AzureStorageHelper.API_VERSION}"
        val canonicalizedResourceString = "/$ACCOUNT_NAME/$SHARE_NAME/$filename"
        val signing = AzureStorageHelper.getSigningString(method = "PUT", canonicalHeadersString = canonicalHeadersString, canonicalizedResourceString = canonicalizedResourceString)
        val authorizationHeader = AzureStorageHelper.getAuthorizationHeader(signing)
        val dateHeaderText = AzureStorageHelper.getDateHeaderText(date)

        val createFile = mAzureStorage.createFile(share = SHARE_NAME, filename = filename, contentLength = contentLength, authorization = authorizationHeader, msDate = dateHeaderText, msVersion = AzureStorageHelper.API_VERSION)
        logIfError(createFile)
        return createFile.isSuccessful
    }

    suspend fun listDirectoriesAndFiles(shareName: String = SHARE_NAME): ListDirectoriesAndFilesDto {
        val date = Date()
        val canonicalHeadersString = AzureStorageHelper.getCanonicalHeadersString(date)
        // The trailing slash addresses the share's root directory; the query parameters comp and
        // restype follow in alphabetical order.
        val canonicalizedResourceString = "/$ACCOUNT_NAME/$shareName/\ncomp:list\nrestype:directory"
        val signing = AzureStorageHelper.getSigningString(method = "GET", canonicalHeadersString = canonicalHeadersString, canonicalizedResourceString = canonicalizedResourceString)
        val authorizationHeader = AzureStorageHelper.getAuthorizationHeader(signing)
        val dateHeaderText = AzureStorageHelper.getDateHeaderText(date)

        val listDirectoriesAndFiles = mAzureStorage.listDirectoriesAndFiles(share = shareName, authorization = authorizationHeader, msDate = dateHeaderText, msVersion = AzureStorageHelper.API_VERSION)
        logIfError(listDirectoriesAndFiles)

        val body = listDirectoriesAndFiles.body()
        return body!!
    }

    /**
     * Always targets SHARE_NAME, the share that createFile and uploadFileChunk write to.
     */
    suspend fun deleteFile(filename: String): Boolean {
        val date = Date()
        val canonicalHeadersString = AzureStorageHelper.getCanonicalHeadersString(date)
        val canonicalizedResourceString = "/$ACCOUNT_NAME/$SHARE_NAME/$filename"
        val signing = AzureStorageHelper.getSigningString(method = "DELETE", canonicalHeadersString = canonicalHeadersString, canonicalizedResourceString = canonicalizedResourceString)
        val authorizationHeader = AzureStorageHelper.getAuthorizationHeader(signing)
        val dateHeaderText = AzureStorageHelper.getDateHeaderText(date)

        val deleteFile = mAzureStorage.deleteFile(share = SHARE_NAME, filename = filename, authorization = authorizationHeader, msDate = dateHeaderText, msVersion = AzureStorageHelper.API_VERSION)
        logIfError(deleteFile)
        return deleteFile.isSuccessful
    }

    // Progress value reported to onProgress when an upload fails
    const val UPLOADFILE_ERROR_PROGRESS = -999.0
    /**
     * Reports UPLOADFILE_ERROR_PROGRESS and returns false on any failure before the upload job
     * starts. After that, the job's own result is returned.
     */
    suspend fun uploadFile(filename: String, reader: InputStream, onProgress: ((Double) -> Unit)): Boolean {
        try {
            // The file size is taken from available(), so the stream must report its whole
            // remaining length there.
            val contentLength = reader.available()
            // Called with the default share, because createFile and the chunk writes address
            // SHARE_NAME.
            getOrCreateShare()
            val createFile = createFile(filename, contentLength.toString())
            if (!createFile) {
                onProgress(UPLOADFILE_ERROR_PROGRESS)
                // Removes any partly created file so that a later retry starts clean; its result
                // is not checked.
                deleteFile(filename)
                return false
            }

            // The chunk layout is derived from the same length that createFile declared, so the
            // ranges cover the reserved size.
            val chunkFactory = AzureStorageUploadHelper.chunkFactory(contentLength)
            val azureStorageUploadJob = AzureStorageUploadJob(chunkFactory)

            return azureStorageUploadJob.startUploadJob(filename = filename, reader = reader, onProgress = onProgress)
        } catch (ex: Exception) {
            Timber.e(ex)
            onProgress(UPLOADFILE_ERROR_PROGRESS)
            return false
        }
    }

    /**
     * byteEnd is inclusive, as in an HTTP range, so bytes.size should equal byteEnd - byteStart +
     * 1. For example, byteStart 0 and byteEnd 1023 give "bytes=0-1023" and 1024 bytes.
     */
    suspend fun uploadFileChunk(filename: String, bytes: ByteArray, byteStart: Int, byteEnd: Int): Boolean {
        val date = Date()
        val byteRange = "bytes=$byteStart-$byteEnd"
        // Signs the range and the x-ms-write:update mode, which are also sent as headers. The body
        // length goes into the signing string's content-length slot, because this request has a
        // non-empty body.
        val canonicalHeadersString = "x-ms-date:${AzureStorageHelper.getDateHeaderText(date)}\nx-ms-range:$byteRange\nx-ms-version:${AzureStorageHelper.API_VERSION}\nx-ms-write:update"
        val canonicalizedResourceString = "/$ACCOUNT_NAME/$SHARE_NAME/$filename\ncomp:range"
        val signing = AzureStorageHelper.getSigningString(
                method = "PUT", contentLength = bytes.size.toString(),
                canonicalHeadersString = canonicalHeadersString, canonicalizedResourceString = canonicalizedResourceString)
        val authorizationHeader = AzureStorageHelper.getAuthorizationHeader(signing)
        val dateHeaderText = AzureStorageHelper.getDateHeaderText(date)

        // A null media type means OkHttp sends no Content-Type header, and the signing call above
        // passes no content type either.
        val requestBody = RequestBody.create(null, bytes, 0, bytes.size)
        val putRange: Response<Void?> = mAzureStorage.putRange(share = SHARE_NAME,
                filename = filename,
                body = requestBody,
                contentLength = bytes.size,
                range = byteRange,
                authorization = authorizationHeader,
                msDate = dateHeaderText,
                msVersion = AzureStorageHelper.API_VERSION)
        logIfError(putRange)
        return putRange.isSuccessful
    }

    /**
     * Loads the whole file into memory. A failed response has its error body logged, and then the
     * !! throws.
     */
    suspend fun getFile(filename: String): ByteArray {
        val date = Date()
        val canonicalHeadersString = AzureStorageHelper.getCanonicalHeadersString(date)
        val canonicalizedResourceString = "/$ACCOUNT_NAME/$SHARE_NAME/$filename"
        val signing = AzureStorageHelper.getSigningString(method = "GET", canonicalHeadersString = canonicalHeadersString, canonicalizedResourceString = canonicalizedResourceString)
        val authorizationHeader = AzureStorageHelper.getAuthorizationHeader(signing)
        val dateHeaderText = AzureStorageHelper.getDateHeaderText(date)

        val response = mAzureStorage.getFile(share = SHARE_NAME, filename = filename, authorization = authorizationHeader, msDate = dateHeaderText, msVersion = AzureStorageHelper.API_VERSION)
        logIfError(response)

        val body = response.body()!!
        return body.bytes()
    }

    /**
     * Logs at warning level only. Reading errorBody() as a string consumes that body, so it cannot
     * be read again afterwards.
     */
    private fun logIfError(response: Response<*>) {
        if (!response.isSuccessful) {
            Timber.w(response.errorBody()?.string())
        }
    }
}

/*
 * Retrofit suspend functions for the Azure file service. Each call takes the Authorization,
 * x-ms-date and x-ms-version values as separate headers. The signature covers that same date and
 * version, so callers must send exactly the strings they signed, such as those made by
 * AzureStorageHelper. Each result is a Response, so an HTTP error comes back as a non-2xx response
 * rather than an exception.
 */
package dk.oblarel.venue.handlers.azurestorage

import dk.oblarel.venue.handlers.azurestorage.dto.ListDirectoriesAndFilesDto
import dk.oblarel.venue.handlers.azurestorage.dto.SharesDto

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * The calls of the Azure file service REST API that AzureStorageRestHandler makes.
 */
interface IAzureStorageInterface {

    /**
     * comp=list at the account root lists the shares, and the XML reply fills SharesDto.
     */
    @GET("?comp=list")
    suspend fun getShares(@Header("Authorization") authorization: String, @Header("x-ms-date") msDate: String,
                          @Header("x-ms-version") msVersion: String): Response<SharesDto>

    @PUT("{share}?restype=share")
    suspend fun createShare(@Path("share") share: String, @Header("Authorization") authorization: String,
                            @Header("x-ms-date") msDate: String, @Header("x-ms-version") msVersion: String): Response<Void?>

    @DELETE("{share}?restype=share")
    suspend fun deleteShare(@Path("share") share: String, @Header("Authorization") authorization: String,
                            @Header("x-ms-date") msDate: String, @Header("x-ms-version") msVersion: String): Response<Void?>

    /**
     * This creates an empty file of x-ms-content-length bytes; its content is written afterwards
     * with putRange.
     */
    @Headers("x-ms-type: file")
    @PUT("{share}/{filename}")
    suspend fun createFile(@Path("share") share: String, @Path("filename") filename: String,
                           @Header("x-ms-content-length") contentLength: String, @Header("Authorization") authorization: String,
                           @Header("x-ms-date") msDate: String, @Header("x-ms-version") msVersion: String): Response<Void?>

    /**
     * restype=directory on the share root lists the entries at its top level.
     */
    @GET("{share}/?restype=directory&comp=list")
    suspend fun listDirectoriesAndFiles(@Path("share") share: String, @Header("Authorization") authorization: String,
                                        @Header("x-ms-date") msDate: String,
                                        @Header("x-ms-version") msVersion: String): Response<ListDirectoriesAndFilesDto>

    @DELETE("{share}/{filename}")
    suspend fun deleteFile(@Path("share") share: String, @Path("filename") filename: String,
                           @Header("Authorization") authorization: String, @Header("x-ms-date") msDate: String,
                           @Header("x-ms-version") msVersion: String): Response<Void?>

    /**
     * x-ms-range is inclusive, so Content-Length must equal end minus start plus one. For example,
     * bytes=0-1023 carries 1024 bytes.
     */
    @Headers("x-ms-write: update")
    @PUT("{share}/{filename}?comp=range")
    suspend fun putRange(@Path("share") share: String, @Path("filename") filename: String, @Body body: RequestBody,
                         @Header("Content-Length") contentLength: Int, @Header("x-ms-range") range: String,
                         @Header("Authorization") authorization: String, @Header("x-ms-date") msDate: String,
                         @Header("x-ms-version") msVersion: String): Response<Void?>

    /**
     * The raw ResponseBody lets the caller stream the file's bytes.
     */
    @GET("{share}/{filename}")
    suspend fun getFile(@Path("share") share: String, @Path("filename") filename: String,
                        @Header("Authorization") authorization: String, @Header("x-ms-date") msDate: String,
                        @Header("x-ms-version") msVersion: String): Response<ResponseBody>
}

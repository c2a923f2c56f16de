/*
 * Retrofit description of the venue REST API, with a factory that builds it. Paths are relative to
 * the venue_api_base_url resource. Most endpoints take a venue id in the path and the full
 * Authorization header value from the caller. Gson parses the bodies. Most methods return a Call
 * for the caller to enqueue; getWebContent returns an RxJava 2 Observable instead.
 */
package dk.oblarel.venue.handlers

import android.content.Context
import android.os.Handler
import android.os.Looper

import dk.oblarel.venue.R
import dk.oblarel.venue.models.venueapi.CustomerProducts
import dk.oblarel.venue.models.venueapi.HomeElements
import dk.oblarel.venue.models.venueapi.Message
import dk.oblarel.venue.models.venueapi.Sellable
import dk.oblarel.venue.models.venueapi.SellableCategory
import dk.oblarel.venue.models.venueapi.Token
import dk.oblarel.venue.models.venueapi.Voucher
import dk.oblarel.venue.models.venueapi.WebContent
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration

import io.reactivex.Observable

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The venue API. Its base URL is the string resource venue_api_base_url.
 */
interface IVenueApiInterface {

    @GET("clubconfigurations")
    fun getClubConfigurations(): Call<List<ClubConfiguration>>

    /**
     * The Response wrapper lets subscribers read the status code as well as the body.
     */
    @GET("venues/{venueId}/webcontent/{label}")
    fun getWebContent(@Path("venueId") venueId: String, @Path("label") label: String): Observable<Response<WebContent>>

    /**
     * Email and password are sent form-encoded in the body, not in the URL.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("email") email: String, @Field("password") password: String): Call<Token>

    /**
     * Void body: only the status code carries the answer.
     */
    @GET("token/validate")
    fun validateToken(@Header("Authorization") authorization: String): Call<Void>

    @GET("venues/{venueId}/homeelements")
    fun getHomeElements(@Header("Authorization") authorization: String, @Path("venueId") venueId: String): Call<List<HomeElements>>

    @GET("venues/{venueId}/sellablecategories")
    fun getSellableCategories(@Header("Authorization") authorization: String, @Path("venueId") venueId: String): Call<List<SellableCategory>>

    @GET("venues/{venueId}/sellables")
    fun getSellables(@Header("Authorization") authorization: String, @Path("venueId") venueId: String,
                     @Query("categoryId") categoryId: String?): Call<List<Sellable>>

    @GET("venues/{venueId}/customerproducts")
    fun getCustomerProducts(@Header("Authorization") authorization: String, @Path("venueId") venueId: String): Call<CustomerProducts>

    @GET("venues/{venueId}/vouchers")
    fun getVouchers(@Header("Authorization") authorization: String, @Path("venueId") venueId: String): Call<List<Voucher>>

    /**
     * start and end are sent as query strings exactly as given.
     */
    @GET("venues/{venueId}/pushmessages")
    fun getPushMessages(@Header("Authorization") authorization: String, @Path("venueId") venueId: String,
                        @Query("start") start: String, @Query("end") end: String): Call<List<Message>>

    companion object {
        // Each call builds a separate Retrofit client with its own main-thread handler.
        fun create(context: Context): IVenueApiInterface {
            // The callback executor posts enqueued Call callbacks to the main looper; the RxJava
            // adapter does not use it.
            val mainHandler = Handler(Looper.getMainLooper())
            return Retrofit.Builder()
                .baseUrl(context.getString(R.string.venue_api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .callbackExecutor { mainHandler.post(it) }
                .build()
                .create(IVenueApiInterface::class.java)
        }
    }
}

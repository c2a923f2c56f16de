/*
 * Venue API calls made for the logged-in user. Every method except login builds the Authorization
 * header from the stored JWT and the selected club's venue id, enqueues the Call, and hands the
 * result to ResponseCallback. Most methods map the response to its body, so a 2xx reply with an
 * empty body reaches onError. validateToken passes the whole Response through instead. Results
 * arrive on the main thread through the API's callback executor.
 */
package dk.oblarel.venue.handlers

import android.content.Context

import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.CustomerProducts
import dk.oblarel.venue.models.venueapi.HomeElements
import dk.oblarel.venue.models.venueapi.Message
import dk.oblarel.venue.models.venueapi.Sellable
import dk.oblarel.venue.models.venueapi.SellableCategory
import dk.oblarel.venue.models.venueapi.Token
import dk.oblarel.venue.models.venueapi.Voucher
import dk.oblarel.venue.services.configuration.ClubConfigurationService

import retrofit2.Response

/**
 * User-level calls of the venue API, authorised with the stored venue token; the club-level ones are those of the
 * selected club.
 */
class ServiceHandler private constructor(private val mContext: Context) {

    /**
     * Each handler has its own Retrofit client, and getInstance builds a new handler on every
     * call.
     */
    private val mApi = IVenueApiInterface.create(mContext)

    fun login(email: String, password: String, callback: OnGetResponseCallback<Token>) {
        mApi.login(email, password).enqueue(ResponseCallback(callback) { it.body() })
    }

    fun validateToken(callback: OnGetResponseCallback<Response<Void>>) {
        // The mapping keeps the Response itself, which is never null, so every 2xx counts as
        // success.
        mApi.validateToken(authorization()).enqueue(ResponseCallback(callback) { it })
    }

    fun getHomeElements(callback: OnGetResponseCallback<List<HomeElements>>) {
        mApi.getHomeElements(authorization(), venueId()).enqueue(ResponseCallback(callback) { it.body() })
    }

    fun getSellablesCategories(callback: OnGetResponseCallback<List<SellableCategory>>) {
        mApi.getSellableCategories(authorization(), venueId()).enqueue(ResponseCallback(callback) { it.body() })
    }

    /**
     * A null categoryId asks for the sellables of every category.
     */
    fun getSellables(categoryId: String?, callback: OnGetResponseCallback<List<Sellable>>) {
        mApi.getSellables(authorization(), venueId(), categoryId).enqueue(ResponseCallback(callback) { it.body() })
    }

    fun getEventsAndCustomerProduct(callback: OnGetResponseCallback<CustomerProducts>) {
        mApi.getCustomerProducts(authorization(), venueId()).enqueue(ResponseCallback(callback) { it.body() })
    }

    fun getVouchers(callback: OnGetResponseCallback<List<Voucher>>) {
        mApi.getVouchers(authorization(), venueId()).enqueue(ResponseCallback(callback) { it.body() })
    }

    /**
     * The push messages sent from start to end ("yyyy-MM-dd HH:mm:ss").
     */
    fun getPushMessages(start: String, end: String, callback: OnGetResponseCallback<List<Message>>) {
        mApi.getPushMessages(authorization(), venueId(), start, end).enqueue(ResponseCallback(callback) { it.body() })
    }

    private fun venueId(): String {
        // With no selected club, requests use the logged-out venue id.
        return ClubConfigurationService.getSelectedClub(mContext)?.venueId
            ?: ClubConfigurationService.LOGGED_OUT_SELECTED_CLUB_VENUE_ID
    }

    private fun authorization(): String {
        // The token is read on each call, so a newly stored token is used by the next request.
        return "Bearer " + TokenHandler.instance(mContext).getJwtToken()?.token
    }

    companion object {
        /**
         * A handler on the given context's application, so the selected club is read where it was stored.
         */
        @JvmStatic
        fun getInstance(context: Context): ServiceHandler {
            // Using the application context keeps the handler from holding an activity.
            return ServiceHandler(context.applicationContext)
        }
    }
}

package dk.oblarel.venue.handlers

import android.content.Context

import dk.oblarel.venue.models.rest.OnGetResponseCallback
import dk.oblarel.venue.models.venueapi.Token

import retrofit2.Response

/**
 * User-level calls of the venue API, authorised with the stored venue token.
 */
class ServiceHandler private constructor(private val mContext: Context) {

    private val mApi = IVenueApiInterface.create(mContext)

    fun login(email: String, password: String, callback: OnGetResponseCallback<Token>) {
        mApi.login(email, password).enqueue(ResponseCallback(callback) { it.body() })
    }

    fun validateToken(callback: OnGetResponseCallback<Response<Void>>) {
        mApi.validateToken(authorization()).enqueue(ResponseCallback(callback) { it })
    }

    private fun authorization(): String {
        return "Bearer " + TokenHandler.instance(mContext).getJwtToken()?.token
    }

    companion object {
        private var instance: ServiceHandler? = null

        @JvmStatic
        fun getInstance(context: Context): ServiceHandler {
            return instance ?: ServiceHandler(context.applicationContext).also { instance = it }
        }
    }
}

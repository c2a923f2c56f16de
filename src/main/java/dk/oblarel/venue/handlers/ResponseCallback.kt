package dk.oblarel.venue.handlers

import dk.oblarel.venue.models.rest.OnGetResponseCallback

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Hands a Retrofit result to an OnGetResponseCallback: a 2xx response goes to onSuccess as mapped, any other
 * response or a failed call to onError.
 */
internal class ResponseCallback<T, R>(
    private val mCallback: OnGetResponseCallback<R>,
    private val mMap: (Response<T>) -> R?) : Callback<T> {

    override fun onResponse(call: Call<T>, response: Response<T>) {
        val data = if (response.isSuccessful) mMap(response) else null
        if (data != null) mCallback.onSuccess(data) else mCallback.onError(HttpException(response))
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        mCallback.onError(t)
    }
}

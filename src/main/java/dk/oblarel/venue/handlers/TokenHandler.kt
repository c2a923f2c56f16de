/*
 * Persists one Token as Gson JSON under a fixed key in the default shared preferences. A single
 * lazily created instance gives access to it, and setJwtToken writes what getJwtToken reads back.
 */
package dk.oblarel.venue.handlers

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson
import dk.oblarel.venue.models.venueapi.Token

class TokenHandler private constructor(private val mContext: Context) {

    fun getJwtToken(): Token? {
        val gson = Gson()
        // Returns null when nothing was stored, since Gson yields null for null input.
        return gson.fromJson<Token?>(
            PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                "CONSTANTS.TOKEN", null),
            Token::class.java
        );
    }

    fun setJwtToken(token: Token?) {
        val gson = Gson()
        // A null token is stored as the JSON text null, which reads back as null.
        val json = gson.toJson(token);
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("CONSTANTS.TOKEN", json).apply();
    }

    companion object {
        private var instance: TokenHandler? = null

        /**
         * The context from the first call is kept; contexts passed on later calls are ignored.
         */
        fun instance(context: Context): TokenHandler {
            if (instance == null) {
                instance = TokenHandler(context)
            }
            return instance!!
        }
    }
}

/*
 * Answers connectivity checks by passing the held Context to BCNetworkUtil on every call, caching
 * nothing between calls.
 */
package at.privatra.sdk.ui.presentation.viewservices

import android.content.Context

import at.privatra.sdk.core.network.BCNetworkUtil

class BCUINetworkObserver(val context: Context) {

    fun isNetworkConnected() : Boolean {
        return BCNetworkUtil.isNetworkConnected(context)
    }

    fun isBadNetwork() : Boolean{
        return BCNetworkUtil.isBadNetwork(context)
    }

}

package at.privatra.sdk.ui.presentation.viewservices

import android.content.Context

import dk.oblarel.privatra.util.BCLocationUtil

/**
 * Whether the device's location providers are switched on.
 */
class BCUILocationService {

    fun isLocationServiceEnabled(context: Context): Boolean {
        return BCLocationUtil.isLocationServiceEnabled(context)
    }
}

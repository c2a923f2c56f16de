/*
 * Defines the mCommerce session operations used by the UI layer, with a companion that lazily
 * creates a single BCUIMCommerceRepository on the first getInstance call and returns that same
 * object afterwards.
 */
package at.privatra.sdk.ui.business

import android.app.Activity
import android.net.Uri

import at.privatra.sdk.ui.BCMCommerceIntentData

interface BCUIIMCommerceRepository {
    val data: BCMCommerceIntentData

    fun initWithIntentData(intentDataUri: Uri)
    fun initWithIntentData(intentData: BCMCommerceIntentData)
    fun finishWithCancel(activity: Activity)
    fun finishMCommerceSession()
    fun isMCommerceSession(): Boolean

    companion object {
        private var repository: BCUIIMCommerceRepository? = null

        fun getInstance(): BCUIIMCommerceRepository {
            if (repository == null) {
                repository = BCUIMCommerceRepository()
            }

            return repository!!
        }
    }
}

package at.privatra.sdk.ui.business

import android.app.Activity
import android.net.Uri

import at.privatra.sdk.ui.BCMCommerceIntentData
import at.privatra.sdk.ui.BCMCommerceManager

/**
 * Implements the mCommerce repository by passing every call and the data property through to one
 * BCMCommerceManager. That manager is built when this object is constructed. Because the companion
 * in BCUIIMCommerceRepository keeps a single instance, its callers share this one manager.
 */
class BCUIMCommerceRepository : BCUIIMCommerceRepository {
    private val commerceManager: BCMCommerceManager = BCMCommerceManager.Builder.create()

    override fun initWithIntentData(intentDataUri: Uri) {
        this.commerceManager.initWithIntentData(intentDataUri)
    }

    override fun initWithIntentData(intentData: BCMCommerceIntentData) {
        this.commerceManager.initWithIntentData(intentData)
    }

    override fun finishWithCancel(activity: Activity) {
        this.commerceManager.finishWithCancel(activity)
    }

    override fun finishMCommerceSession() {
        this.commerceManager.finishMCommerceSession()
    }

    override fun isMCommerceSession(): Boolean {
        return this.commerceManager.isMCommerceSession
    }

    /**
     * Read from the manager on each access, not cached here.
     */
    override val data: BCMCommerceIntentData
        get() = this.commerceManager.getData()
}

/*
 * Holds the UI state and routes events to the callbacks in BCUIConfig. On construction it copies
 * the sound, vibration and scheme settings from the config. It then parses the configured URL
 * scheme to start an mCommerce session, or to record a retailer id or promo code. The notify
 * methods pass their arguments straight to config.callback, and the payment methods go to the
 * optional paymentCallback.
 */
package at.privatra.sdk.ui.business

import android.net.Uri

import at.privatra.sdk.token.BCNotificationType
import at.privatra.sdk.ui.business.entities.BCUIConfig
import at.privatra.sdk.ui.business.entities.BCUINotification
import at.privatra.sdk.ui.business.entities.BCUIINavigationItem

class BCUIRepository(
    override val config: BCUIConfig,
    private val mCommerceRepository: BCUIIMCommerceRepository,
    private val tokenRepository: BCUIITokenRepository
) : BCUIIRepository {

    companion object {
        const val PROMO_CODE: String = "promocode"
        const val PROMO_CODE_PARAM: String = "code"
    }

    override var customEndpoint: String? = null
    override var loyaltyData: String? = null

    override var isSoundEnabled: Boolean = false
    override var isVibrateEnabled: Boolean = false
    override var appScheme: String? = null
    override var retailerId: String? = null
    override var promoCode: String? = null
    override var isResumeAllowed: Boolean = false
    override var cachedNotifications: MutableList<BCUINotification> = ArrayList()


    /**
     * These fields start with their declared defaults and are overwritten here, so their values
     * after construction come from the config.
     */
    init {
        this.isSoundEnabled = this.config.callback.isSound

        this.isVibrateEnabled = this.config.callback.isVibration

        this.appScheme = this.config.appScheme

        // To support the mCommerce intent
        val schemeUri: String? = this.config.urlScheme
        if (schemeUri != null) {
            val uri: Uri = Uri.parse(schemeUri)
            // The scheme must equal the app scheme, which is compared as a plain string.
            val hasValidScheme: Boolean = uri.scheme == this.config.appScheme
            val hasValidHost: Boolean =
                (uri.host == this.config.appScheme && uri.path == "/request-barcode") || uri.host == "request-barcode" || uri.host == "payment-request"
            // An mCommerce session starts only when the SDK is already registered, and
            // registration is checked once, here during construction.
            if (hasValidScheme && hasValidHost && this.tokenRepository.isSdkRegistered()) {
                mCommerceRepository.initWithIntentData(uri)
            }

            if (hasValidScheme && uri.host == "retailer") {
                this.retailerId = uri.getQueryParameter("retailerId")
            }

            if (hasValidScheme && uri.host == PROMO_CODE) {
                this.promoCode = uri.getQueryParameter(PROMO_CODE_PARAM)
            }
        }
    }


    override fun notifyError(exception: Exception) {
        this.config.callback.onError(exception)
    }

    override fun notifyReset() {
        this.config.callback.onReset()
    }

    override fun notifyReceiveNotification(
        identifier: Long,
        title: String,
        message: String,
        isError: Boolean,
        notificationType: BCNotificationType
    ) {
        this.config.callback.onReceiveNotification(
            identifier,
            title,
            message,
            isError,
            notificationType
        )
    }

    override fun notifyOverrideNavigation(
        title: String?,
        leftItem: BCUIINavigationItem?,
        rightItem: BCUIINavigationItem?
    ) {
        this.config.callback.overrideNavigation(title, leftItem, rightItem)
    }

    override fun notifyResetNavigation() {
        this.config.callback.resetNavigation()
    }

    /**
     * If no payment callback is configured, this call does nothing.
     */
    override fun notifyPaymentDidSucceed() {
        this.config.paymentCallback?.paymentDidSucceed()
    }

    override fun notifyPaymentDidFail() {
        this.config.paymentCallback?.paymentDidFail()
    }
}

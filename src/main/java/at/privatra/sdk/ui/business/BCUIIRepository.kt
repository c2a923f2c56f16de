package at.privatra.sdk.ui.business

import at.privatra.sdk.token.BCNotificationType
import at.privatra.sdk.ui.business.entities.BCUIConfig
import at.privatra.sdk.ui.business.entities.BCUIINavigationItem
import at.privatra.sdk.ui.business.entities.BCUINotification

/**
 * Describes the shared UI state and the callbacks the SDK raises to the host app. The companion
 * keeps one BCUIRepository that createInstance must set before getInstance is called. Otherwise
 * the lateinit field throws when it is read.
 */
interface BCUIIRepository {
    var isSoundEnabled: Boolean
    var isVibrateEnabled: Boolean
    var appScheme: String?
    var retailerId: String?
    var isResumeAllowed: Boolean
    var cachedNotifications: MutableList<BCUINotification>
    var promoCode: String?
    var customEndpoint: String?
    var loyaltyData: String?
    val config: BCUIConfig

    fun notifyError(exception: Exception)
    fun notifyReset()
    fun notifyReceiveNotification(
        identifier: Long,
        title: String,
        message: String,
        isError: Boolean,
        notificationType: BCNotificationType
    )

    fun notifyOverrideNavigation(
        title: String?,
        leftItem: BCUIINavigationItem?,
        rightItem: BCUIINavigationItem?
    )

    fun notifyResetNavigation()
    fun notifyPaymentDidSucceed()
    fun notifyPaymentDidFail()

    companion object {
        private lateinit var repository: BCUIRepository

        // Each call replaces the stored repository, so getInstance returns only the most recently
        // created one.
        fun createInstance(
            config: BCUIConfig,
            mCommerceRepository: BCUIIMCommerceRepository,
            tokenRepository: BCUIITokenRepository
        ): BCUIIRepository {
            repository = BCUIRepository(config, mCommerceRepository, tokenRepository)
            return repository
        }

        // Throws an UninitializedPropertyAccessException if createInstance has not been called
        // yet.
        fun getInstance(): BCUIIRepository {
            return repository
        }
    }
}

package at.privatra.sdk.ui.presentation.views.main

import androidx.fragment.app.Fragment

import at.privatra.sdk.token.BCAcknowledgeType
import at.privatra.sdk.ui.business.entities.BCUIConfig

/**
 * Main view fragment of the hosted screens. It acts as parent fragment for inflating card screen,
 * settings and mcommerce screen. This fragment requires a lifeCycleObserver dependency in order to
 * listen to application life cycle events.
 */
abstract class BCUIMainFragment : Fragment() {

    /**
     * @param customEndpoint - a custom endpoint. It is null by default.
     * */
    open var customEndpoint: String? = null

    /**
     * @param loyaltyData - an optional attribute that may be set at any time. It is null by default.
     * */
    open var loyaltyData: String? = null

    /**
     * Handles a back press.
     *
     * @return true if entries remain on the back stack afterwards
     */
    abstract fun onBackPressed(): Boolean

    /**
     * Acknowledge a specific notification
     *
     * @param identifier the id of the notification
     * @param acknowledgeType the type of acknowledgement
     */
    abstract fun acknowledgeNotification(
        identifier: Long,
        acknowledgeType: BCAcknowledgeType
    )

    /**
     * Cleans up the view references when the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The implementation's factory sets up the repository before returning the fragment, so
     * customEndpoint and loyaltyData can be read or set as soon as this returns.
     */
    companion object {

        /**
         * Creates an instance of the UIM product and return it's main fragment.
         *
         * @param config - configuration parameters for the BCUI. See
         * {@link at.privatra.sdk.ui.business.entities.BCUIConfig} for details and options.
         */
        fun createInstance(config: BCUIConfig): BCUIMainFragment =
            BCUIMainFragmentImpl.createInstance(config)
    }
}

/*
 * Bundles the settings passed to BCUIIRepository.createInstance; environment defaults to
 * PRODUCTION, while urlScheme and paymentCallback may stay null.
 */
package at.privatra.sdk.ui.business.entities

data class BCUIConfig(
    val appScheme: String,
    val callback: BCUIIMainFragmentCallback,
    val sdkHost: String,
    val environment: BCUIEnvironment = BCUIEnvironment.PRODUCTION,
    val urlScheme: String? = null,
    val paymentCallback: BCUIIMainFragmentPaymentCallback? = null
)

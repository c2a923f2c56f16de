/*
 * Callback contract with one method per payment outcome, success or failure.
 */
package at.privatra.sdk.ui.business.entities

interface BCUIIMainFragmentPaymentCallback {
    fun paymentDidSucceed()
    fun paymentDidFail()
}

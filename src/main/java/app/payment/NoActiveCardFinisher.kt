/*
 * Ends the m-commerce flow on the given activity by calling finishWithError with
 * MCommerceData.ERROR_NO_ACTIVE_CARD. Both branches of invoke do exactly this, so every caseId
 * gives the same result.
 */
package app.payment

import android.app.Activity
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.ui.business.models.MCommerceData

/*
 * Finishes the m-commerce flow with the "no active card" error.
 */
class NoActiveCardFinisher(
    private val commerceData: MCommerceData,
    private val activity: Activity,
    private val caseId: Int
): () -> Unit
{
    override fun invoke() {
        when (caseId) {
            0 -> {
                // The error is taken from the constant on MCommerceData, so each call reports the
                // same exception object.
                val error: BCTokenException = MCommerceData.ERROR_NO_ACTIVE_CARD
                commerceData.finishWithError(activity, error)
            }
            else -> {
                val error: BCTokenException = MCommerceData.ERROR_NO_ACTIVE_CARD
                commerceData.finishWithError(activity, error)
            }
        }
    }
}

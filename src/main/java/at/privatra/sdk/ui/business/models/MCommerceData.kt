package at.privatra.sdk.ui.business.models

import android.app.Activity
import android.content.Intent
import android.net.Uri
import at.privatra.sdk.token.BCTokenException

/**
 * An m-commerce request another app sent through the host's URL scheme
 * (`<appScheme>://request-barcode?...`, `payment-request`, `vas-request`), with the x-callback URLs
 * the result goes back to.
 */
class MCommerceData(uri: Uri) {

    enum class RequestType { BARCODE_REQUEST, PAYMENT_REQUEST, VAS_REQUEST }

    val requestType: RequestType? = when (uri.host) {
        "request-barcode" -> RequestType.BARCODE_REQUEST
        "payment-request" -> RequestType.PAYMENT_REQUEST
        "vas-request" -> RequestType.VAS_REQUEST
        else -> null
    }
    val code: String? = uri.getQueryParameter("code")
    val token: String? = uri.getQueryParameter("mcomToken")
    val merchant: String? = uri.getQueryParameter("merchant")
    val price: String? = uri.getQueryParameter("price")
    val currencyCode: String? = uri.getQueryParameter("currency")
    private val xSuccess: String? = uri.getQueryParameter("x-success")
    private val xError: String? = uri.getQueryParameter("x-error")
    private val xCancel: String? = uri.getQueryParameter("x-cancel")

    fun finishWithSuccess(activity: Activity, token: String, barcode: String) {
        callBack(activity, xSuccess, "token" to token, "code" to barcode)
    }

    fun finishWithError(activity: Activity, error: BCTokenException) {
        callBack(activity, xError, "error" to (error.message ?: ""))
    }

    fun finishWithCancel(activity: Activity) {
        callBack(activity, xCancel)
    }

    /**
     * Opens the requesting app's callback URL with the result as query parameters; without a
     * callback URL nothing is opened.
     */
    private fun callBack(activity: Activity, url: String?, vararg result: Pair<String, String>) {
        url ?: return
        val builder = Uri.parse(url).buildUpon()
        result.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        activity.startActivity(Intent(Intent.ACTION_VIEW, builder.build()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    companion object {
        @JvmField
        val ERROR_NO_ACTIVE_CARD = BCTokenException("NO_ACTIVE_CARD")
    }
}

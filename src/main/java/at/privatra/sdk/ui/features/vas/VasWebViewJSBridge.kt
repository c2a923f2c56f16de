/*
 * Receives calls from page JavaScript and forwards each one to the current VasWebViewCallback on
 * the main thread. Most methods map onto a single callback method. Loyalty data and can-pay
 * answers go back through the two constructor lambdas, so VasWebView can run them as JavaScript.
 */
package at.privatra.sdk.ui.features.vas

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

internal class VasWebViewJSBridge(
    private val onLoyaltyData: (String) -> Unit,
    private val onCanPay: (Boolean) -> Unit
) {

    /**
     * Assigned by VasWebView's callback setter; while null, calls that target it do nothing.
     */
    var callback: VasWebViewCallback? = null

    /**
     * WebView invokes JavaScript-interface methods off the UI thread, so each method posts its
     * work through this main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun native_bc_app_focus() {
        mainHandler.post {}
    }

    @JavascriptInterface
    fun native_bc_ask_geo() {
        mainHandler.post { callback?.onRequestLocation() }
    }

    @JavascriptInterface
    fun native_bc_ask_loyalty() {
        // A null callback and null loyalty data both reach the page as an empty string; a null
        // callback in native_bc_can_pay gives false.
        mainHandler.post { onLoyaltyData(callback?.getLoyaltyData() ?: "") }
    }

    @JavascriptInterface
    fun native_bc_can_pay() {
        mainHandler.post { onCanPay(callback?.getCanPay() ?: false) }
    }

    @JavascriptInterface
    fun native_bc_close_miniapp() {
        mainHandler.post { callback?.onClose() }
    }

    @JavascriptInterface
    fun native_bc_hide_navigation() {
        mainHandler.post { callback?.hideNavigationOfCurrentBottomSheet() }
    }

    @JavascriptInterface
    fun native_bc_initiate_payment(paymentParams: String) {
        mainHandler.post { callback?.onPayment(paymentParams) }
    }

    @JavascriptInterface
    fun native_bc_minimize_webview() {
        mainHandler.post {}
    }

    @JavascriptInterface
    fun native_bc_refresh_history() {
        mainHandler.post {}
    }

    @JavascriptInterface
    fun native_bc_request_review() {
        mainHandler.post { callback?.requestReview() }
    }

    @JavascriptInterface
    fun native_bc_set_mini_app_tracking_id(id: String) {
        mainHandler.post { callback?.setMiniAppId(id) }
    }

    @JavascriptInterface
    fun native_bc_share_string(content: String) {
        mainHandler.post { callback?.share(content) }
    }

    @JavascriptInterface
    fun native_bc_show_navigation() {
        mainHandler.post { callback?.showNavigationOfCurrentBottomSheet() }
    }

    @JavascriptInterface
    fun native_bc_start_onboarding() {
        mainHandler.post { callback?.onOnboarding() }
    }

    @JavascriptInterface
    fun native_bc_scan_code() {
        mainHandler.post { callback?.onScanner() }
    }

    @JavascriptInterface
    fun native_bc_vibrate() {
        mainHandler.post { callback?.onVibrate() }
    }

    @JavascriptInterface
    fun native_bc_play_sound(soundType: String) {
        mainHandler.post { callback?.onSound(soundType) }
    }

    @JavascriptInterface
    fun native_bc_open_external(url: String) {
        mainHandler.post { callback?.loadExternalBrowser(url) }
    }

    @JavascriptInterface
    fun native_bc_open_internal(url: String){
        mainHandler.post { callback?.onLoad(url) }
    }

    /**
     * Both payment entry points make the same onPayment call, so the callback cannot tell them
     * apart.
     */
    @JavascriptInterface
    fun native_bc_initiate_merchant_token_payment(paymentParams: String){
        mainHandler.post { callback?.onPayment(paymentParams) }
    }

    @JavascriptInterface
    fun native_bc_open_webview_overlay_with_url(params: String) {
        // url, options and height are required; if any is missing or mistyped, the JSONException
        // is caught and nothing is reported. title and miniAppId become null when absent or JSON
        // null. For example, {"url":"u","options":"{}","height":80} reports both of them as null.
        mainHandler.post { callback?.run{
            try {
            JSONObject(params).also { json ->
                onOverlayWebView(
                    json.getString("url")
                    , json.getString("options")
                    , json.getInt("height")
                    , if(json.isNull("title")) null else json.getString("title")
                    , if(json.isNull("miniAppId")) null else json.getString("miniAppId")
                )
            }
            } catch (e: JSONException) {
            }
        }
        }
    }
}

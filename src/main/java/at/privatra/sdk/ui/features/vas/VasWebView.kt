/*
 * Loads VAS pages through VasWebViewClient and registers a JavaScript bridge for them. Native
 * values and the bridge's replies are parked in pending fields. They run as JavaScript only once
 * the client reports the initial page as loaded, and each send clears its field.
 */
package at.privatra.sdk.ui.features.vas

import android.content.Context
import android.location.Location
import android.util.AttributeSet
import at.privatra.sdk.ui.features.common.webview.CommonWebView
import at.privatra.sdk.ui.features.common.webview.CommonWebViewCallback
import org.json.JSONObject

internal class VasWebView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : CommonWebView(context, attrs, defStyleAttr) {

    private lateinit var webViewClient2: VasWebViewClient

    private var callback2: CommonWebViewCallback? = null
    /**
     * The callback is fanned out to the base class, the client and the bridge; the bridge gets
     * null when the value is not a VasWebViewCallback.
     */
    override var callback: CommonWebViewCallback?
        get() = callback2
        set(value) {
            callback2 = value
            super.callback = value
            webViewClient2.callback = value
            jsBridge.callback = value as? VasWebViewCallback
        }

    // Values set before the initial page load are sent once it has loaded
    private var onInitialPageLoaded2: (() -> Unit)? = {
        sendCurrentCardId()
        sendLocation()
        sendOverlayParams()
    }
    /**
     * The client receives the lambda held at construction, so assigning here only changes what
     * this getter returns.
     */
    override var onInitialPageLoaded: (() -> Unit)?
        get() = onInitialPageLoaded2
        set(value) {
            onInitialPageLoaded2 = value
        }

    /**
     * Initialized before the init block, so it exists when addJavascriptInterface registers it.
     */
    private val jsBridge = VasWebViewJSBridge(
        onLoyaltyData = {
            pendingLoyaltyData = it
            sendLoyaltyData()
        },
        onCanPay = {
            pendingCanPay = it
            sendCanPay()
        }
    )

    init {
        // Goes back by running history.back() in the page after 50 ms; the last lambda lets the
        // client show or hide this view.
        webViewClient2 = VasWebViewClient(context
                , {
                clearHistory()
                },{
                loadUrl(it)
                }, onInitialPageLoaded
                , { postDelayed({ loadUrl("javascript:history.back();") }, 50L)
            }, { visibility = it }
        )
        addJavascriptInterface(jsBridge, "privatra")
        webViewClient = webViewClient2
    }

    override fun isInitialPageLoaded(): Boolean {
        return webViewClient2.isInitialPageLoaded.get()
    }

    private var pendingCardId: String? = null
    fun setCurrentCardId(cardId: String) {
        pendingCardId = cardId
        sendCurrentCardId()
    }

    fun sendCurrentCardId() {
        if(isInitialPageLoaded()){
            pendingCardId?.let {
                // JSONObject.quote turns the id into a quoted, escaped JavaScript string literal.
                runJavascript("switch_privatra_card(${JSONObject.quote(it)})")
            }
            pendingCardId = null
        }
    }

    private var pendingLocation: Location? = null
    fun setLocation(location: Location) {
        pendingLocation = location
        sendLocation()
    }

    fun runJavascript(str: String) { loadUrl("javascript:${str};") }

    fun sendLocation() {
        if(isInitialPageLoaded()){
            pendingLocation?.apply {
                // Coordinates are sent as strings, e.g. externalSetLocation("48.2", "16.37").
                runJavascript("externalSetLocation(\"${latitude}\", \"${longitude}\")")
            }
            pendingLocation = null
        }
    }

    private var pendingOverlayOptions: String? = null
    fun setOverlayWebViewOptions(overlayWebViewOptions: String) {
        pendingOverlayOptions = overlayWebViewOptions
        sendOverlayParams()
    }

    fun sendOverlayParams() {
        if(isInitialPageLoaded()){
            pendingOverlayOptions?.let {
                runJavascript("window.get_overlay_params = function() { return JSON.parse(${JSONObject.quote(it)}); }")
            }
            pendingOverlayOptions = null
        }
    }

    private var pendingLoyaltyData: String? = null

    /**
     * Loyalty data and can-pay are not flushed on initial load, so a reply arriving earlier stays
     * pending until the page asks again.
     */
    private fun sendLoyaltyData() {
        if(isInitialPageLoaded()){
            pendingLoyaltyData?.let {
                runJavascript("set_loyalty_data(${JSONObject.quote(it)})")
            }
            pendingLoyaltyData = null
        }
    }

    private var pendingCanPay: Boolean? = null

    private fun sendCanPay() {
        if(isInitialPageLoaded()){
            pendingCanPay?.let {
                // The Boolean is sent quoted, so the page receives "true" or "false" as a string.
                runJavascript("can_pay(\"${it}\");")
            }
            pendingCanPay = null
        }
    }
}

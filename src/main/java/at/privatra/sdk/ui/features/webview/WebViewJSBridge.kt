/*
 * Exposes methods that page scripts call by name and forwards each call to the WebViewCallback set
 * by the web view. Script calls arrive off the main thread, so each method posts its work to the
 * main looper. While no callback is set, the calls do nothing.
 */
package at.privatra.sdk.ui.features.webview

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import at.privatra.sdk.ui.features.common.webview.CommonWebViewCallback

internal class WebViewJSBridge(
    private val callbackSupplier: (() -> CommonWebViewCallback?)? = null,
) {
    var callback: WebViewCallback? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /** @exclude */
    @JavascriptInterface
    fun native_bc_open_external_allow_resume(url: String) {
        // Both calls run in one posted block, so onAllowResume(true) is delivered before the
        // external browser is requested.
        mainHandler.post {
            callback?.onAllowResume(true)
            callback?.loadExternalBrowser(url)
        }
    }

    @JavascriptInterface
    fun native_bc_open_external(url: String) {
        mainHandler.post { callback?.loadExternalBrowser(url) }
    }

    @JavascriptInterface
    fun native_bc_card_menu_use_close() {
        mainHandler.post { callback?.onClose() }
    }

    @JavascriptInterface
    fun native_bc_refresh_history() {
        mainHandler.post { }
    }

    @JavascriptInterface
    fun native_bc_close_webview() {
        mainHandler.post { callback?.onClose() }
    }

    @JavascriptInterface
    fun native_bc_allow_resume_onboarding() {
        mainHandler.post { callback?.onAllowResume(true) }
    }

    @JavascriptInterface
    fun native_bc_deny_resume_onboarding(){
        mainHandler.post { callback?.onAllowResume(false) }
    }
}

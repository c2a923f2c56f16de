package app.webview

import at.privatra.sdk.ui.features.webview.WebViewJSBridge

/**
 * Opens [url] in the external browser; mode 0 allows resuming afterwards, other modes do not.
 */
internal class JsBridgeNavigation(
    val bridge: WebViewJSBridge,
    val url: String,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // The resume flag is passed to the callback before the browser request.
                bridge.callback?.onAllowResume(true)
                bridge.callback?.loadExternalBrowser(url)
            }
            else -> {
                // The callback is read separately for each call, so the second call is skipped if
                // it became null in between.
                bridge.callback?.onAllowResume(false)
                bridge.callback?.loadExternalBrowser(url)
            }
        }
    }
}

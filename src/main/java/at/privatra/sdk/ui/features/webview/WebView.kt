/*
 * Specialises the common web view with an SDK client and a script bridge, and keeps the callback
 * in sync across the view, the client and the bridge.
 */
package at.privatra.sdk.ui.features.webview

import android.content.Context
import android.util.AttributeSet
import at.privatra.sdk.ui.features.common.webview.CommonWebView
import at.privatra.sdk.ui.features.common.webview.CommonWebViewCallback

internal class WebView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CommonWebView(context, attrs, defStyleAttr) {

    override var callback: CommonWebViewCallback? = null
        set(value) {
            field = value
            super.callback = value
            client.callback = value
            // The bridge only accepts the richer WebViewCallback. Any other callback type leaves
            // it null, so script calls are then ignored.
            jsBridge.callback = callback as? WebViewCallback
        }

    var client: WebViewClient

    private val jsBridge : WebViewJSBridge = WebViewJSBridge { callback }

    init {
        // The client's lambdas act on this view. The title lambda reads callback at call time, so
        // later callback changes take effect.
        client = WebViewClient(
            context,
            { clearHistory() },
            { loadUrl(it) },
            { goBack() },
            { visibility = it },
            { title -> title?.let { (callback as? WebViewCallback)?.onTitleUpdated(it) } }
        )

        // This exposes the bridge's annotated methods to page scripts as the global object
        // "privatra".
        addJavascriptInterface(jsBridge, "privatra")
        // Registers the client with the platform web view
        setWebViewClient(client)
    }

}

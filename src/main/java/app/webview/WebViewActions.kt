package app.webview

import at.privatra.sdk.ui.features.webview.WebView
import kotlin.jvm.internal.Lambda

/**
 * Clears the history of [webView] in modes 0 and 1, otherwise navigates back.
 */
internal class WebViewActions(
    val webView: WebView,
    val mode: Int,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Modes 0 and 1 do the same thing; any other value, negative ones included, navigates
        // back.
        when (mode) {
            0 -> webView.clearHistory()
            1 -> webView.clearHistory()
            else -> webView.goBack()
        }
    }
}

package app.webview

import android.view.View
import app.runnables.ViewActionRunnable
import at.privatra.sdk.ui.features.webview.WebView
import kotlin.jvm.internal.Lambda

/**
 * Reacts to a value for [webView]: mode 0 loads it as URL, mode 1 posts it as a number,
 * any other mode reports it as the page title.
 */
class WebViewListener(
    val webView: WebView,
    val mode: Int,
) : Lambda<Unit>(1), (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (mode) {
            // A null or non-String value throws ClassCastException here.
            0 -> webView.loadUrl(value as String)
            1 -> {
                // Fractions are cut off, so 2.7 becomes 2.
                val number = (value as Number).toInt()
                val view: View = webView
                // Posting defers the action to the view's message queue instead of running it now.
                view.post(ViewActionRunnable(view, number, 3))
            }
            else -> {
                // A null title is reported as an empty string.
                val title = value as String?
                webView.callback?.onTitleUpdated(title ?: "")
            }
        }
    }
}

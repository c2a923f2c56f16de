package at.privatra.sdk.ui.features.webview

import android.content.Context
import at.privatra.sdk.ui.features.common.webview.CommonWebViewClient

internal class WebViewClient(
    context: Context,
    clearHistory: () -> Unit,
    loadUrl: (String) -> Unit,
    goBack: () -> Unit,
    setVisibility: (Int) -> Unit,
    onTitleUpdated: (String?) -> Unit
) : CommonWebViewClient(
    context,
    clearHistory,
    loadUrl,
    null,
    goBack,
    setVisibility,
    onTitleUpdated
) {
    companion object {}

    init {
        // mailto: and tel: links are handed to the callback instead of being loaded
        customUrlLoading = { url ->
            when {
                // Returning true marks the URL as handled here, so the web view does not load it.
                // Returning false lets loading continue.
                // Prefixes are matched case-sensitively, so an upper-case scheme falls through to
                // normal loading.
                url.startsWith("mailto:") -> {
                    (callback as? WebViewCallback)?.loadMailto(url)
                    true
                }
                url.startsWith("tel:") -> {
                    (callback as? WebViewCallback)?.loadPhone(url)
                    true
                }
                else -> false
            }
        }
    }
}

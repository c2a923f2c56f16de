/*
 * Adds VAS URL handling to the common client. Two special paths are consumed, and for web URLs the
 * view is shown only while the URL marks mini-app loading.
 */
package at.privatra.sdk.ui.features.vas

import android.content.Context
import android.net.Uri
import android.view.View
import at.privatra.sdk.ui.features.common.webview.CommonWebViewClient

internal class VasWebViewClient(
       context: Context
    ,  clearHistory: () -> Unit
    ,  loadUrl: (String) -> Unit
    ,  onFinishLoad: (() -> Unit)?
    ,  goBack: () -> Unit
    ,  setVisibility: (Int) -> Unit
) : CommonWebViewClient(context, clearHistory, loadUrl, onFinishLoad, goBack, setVisibility) {

    init {
        customUrlLoading = fun(url: String): Boolean {

            val uri = Uri.parse(url)
            val scheme = uri.scheme

            // Paths are checked before the scheme, so they match under any scheme; /browser/close
            // goes back, and /ios_quit is consumed with no action.
            uri.path?.let {
                when (it) {
                    "/browser/close" -> {
                        this.goBack()
                        return true
                    }
                    "/ios_quit" -> {
                        return true
                    }
                }
            }
            if (scheme != "http" && scheme != "https" && scheme != "about"
            ) {
                return false
            }
            // A URL ending in #miniapp_loading makes the view visible, while any other web URL
            // hides it; both still return false.
            if (uri.toString().contains("#miniapp_loading")) {
                this.setVisibility(View.VISIBLE)
            } else {
                this.setVisibility(View.GONE)
            }
            return false
        }
    }

    companion object
}

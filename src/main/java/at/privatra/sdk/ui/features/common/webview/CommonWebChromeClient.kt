/*
 * Keeps navigation inside one WebView and relays page events to a callback. When a new window is
 * requested, the client reads the focused link's href and passes it to loadUrl instead of creating
 * a window. A geolocation prompt is granted only through the callback's permission request, and
 * only while the location service is enabled. Load progress is forwarded and console messages are
 * swallowed. The callback is assigned from outside after construction and is used for these events
 * only when it is also a WebViewCallback.
 */
package at.privatra.sdk.ui.features.common.webview

import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView

import at.privatra.sdk.ui.features.webview.WebViewCallback
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.location.LocationService

import org.koin.core.component.inject

class CommonWebChromeClient(
    private val loadUrl: (String) -> Unit
) : WebChromeClient(), KoinComponent {

    /**
     * Resolved through Koin the first time a geolocation prompt reads it.
     */
    private val locationService: LocationService by inject()

    var callback: CommonWebViewCallback? = null

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        var href: String? = null

        // requestFocusNodeHref is asked to put the focused link under the key url in this
        // message's data.
        val message = view?.handler?.obtainMessage()
        view?.requestFocusNodeHref(message)

        val data = message?.data
        if (data != null) {
            href = data.getString("url")
        }

        // Returning false tells the WebView that no window is being created.
        if (href != null) {
            // new window is about to open => then load un-changed request in actual webview
            loadUrl.invoke(href)
            return true
        }
        return false
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        val wvc = this.callback as? WebViewCallback
        if (locationService.isLocationServiceEnabled() && wvc != null) {
            // The third argument false means the grant is not remembered, so each request goes
            // through this prompt again.
            wvc.requestLocationPermission(
                { callback?.invoke(origin, true, false) },
                { callback?.invoke(origin, false, false) }
            )
        } else {
            callback?.invoke(origin, false, false)
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        (this.callback as? WebViewCallback)?.onLoadingProgressChanged(newProgress)
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // Console messages are consumed and not logged
        return true
    }

}

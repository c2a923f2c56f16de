/*
 * Follows each page load from start to finish and decides when the host view may be shown.
 * onPageStarted clears the failure flag and shows loading, or records an error when offline. The
 * error callbacks record a failure through handleError, but only when the error concerns the main
 * page. onPageFinished acts only when the finished URL, without its query string, matches the
 * view's URL. It then hides loading and, if nothing failed, fires the first-load hook once,
 * requests a history clear, reports the title and makes the view visible. All view actions are
 * lambdas supplied by the host.
 */
package at.privatra.sdk.ui.features.common.webview

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import at.privatra.sdk.core.network.BCNetworkUtil
import at.privatra.sdk.ui.business.models.BCUiNetworkError
import at.privatra.sdk.ui.features.webview.WebViewCallback
import at.privatra.sdk.ui.injection.KoinComponent

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

open class CommonWebViewClient(
    val context: Context,
    private val clearHistory: () -> Unit,
    private val loadUrl: (String) -> Unit,
    private val onFirstLoad: (() -> Unit)? = null,
    val goBack: () -> Unit,
    protected val setVisibility: (Int) -> Unit,
    private val onTitleReceived: ((String?) -> Unit)? = null
) : WebViewClient(), KoinComponent {

    var callback: CommonWebViewCallback? = null
    private var loadFailed: Boolean = false
    /**
     * Set by a main-page 404 so that the next onPageStarted is skipped and cannot reset
     * loadFailed.
     */
    var ignoreNextPageStart: Boolean = false

    var customUrlLoading: ((String) -> Boolean)? = null
    /**
     * Awaited in onPageFinished. Every error path replaces it with a count of one and counts it
     * down before returning, so in the shown flows await returns at once.
     */
    var pageLoadLatch: CountDownLatch = CountDownLatch(0)
    /**
     * compareAndSet on this flag lets onFirstLoad run once per client.
     */
    var isInitialPageLoaded: AtomicBoolean = AtomicBoolean(false)

    override fun onPageStarted(view: WebView?, url: String?, favIcon: Bitmap?) {
        super.onPageStarted(view, url, favIcon)

        // Skip the page start that follows a handled 404 of the main page
        if (ignoreNextPageStart) {
            ignoreNextPageStart = false
            return
        }

        // Offline, the start itself counts as a failure, because handleError sets loadFailed and
        // the view is not shown when the page finishes.
        if (BCNetworkUtil.isNetworkConnected(context)) {

            pageLoadLatch = CountDownLatch(0)
            loadFailed = false

            val uiCallback = this.callback as? WebViewCallback

            uiCallback?.onShowLoading(true)

            // Same schemes as shouldOverrideUrlLoading, so a load that starts with such a URL is
            // still handed to the callback.
            url?.let {
                if (url.startsWith("mailto:")) {
                    this.callback?.loadMailto(url)
                } else if (url.startsWith("tel:")) {
                    this.callback?.loadPhone(url)
                }
            }
        } else {
            handleError(WebViewClient.ERROR_HOST_LOOKUP)
        }

    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        // Only replaces the latch with one that is already released; loadFailed is left unchanged.
        pageLoadLatch = CountDownLatch(1)
        pageLoadLatch.countDown()
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        pageLoadLatch = CountDownLatch(1)

        when (val statusCode = errorResponse?.statusCode) {
            404 -> {
                val failedUrl = request?.url?.toString()
                val currentUrl = view?.url

                // A HTTP Error 404 could also be received for resources that are not the main page (e.g. favicon.ico)
                if (currentUrl == failedUrl) {
                    ignoreNextPageStart = true
                    handleError(statusCode)
                }
            }
        }

        pageLoadLatch.countDown()
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onPageFinished(webView: WebView?, url: String?) {
        super.onPageFinished(webView, url)

        // The query is dropped before comparing, so page?p=1 and page match. split always returns
        // at least one element, so get(0) is safe.
        val loadUrl = webView?.url?.split("?")?.get(0)
        val sentUrl = url?.split("?")?.get(0)
        // Only need to handle this, if there is a URL and it has finished loading
        if (loadUrl != null && !loadUrl.equals("about:blank", ignoreCase = true) && loadUrl == sentUrl) {
            try {
                pageLoadLatch.await()
            } catch (e: InterruptedException) {
                // Swallow the exception
            }
            val uiCallback = this.callback as? WebViewCallback
            uiCallback?.onShowLoading(false)

            if (!loadFailed && !url.equals("about:blank", ignoreCase = true)) {
                // compareAndSet lets onFirstLoad fire only on the first successful finish.
                if (isInitialPageLoaded.compareAndSet(false, true)) onFirstLoad?.invoke()
                // Runs after every successful finish, not just the first.
                clearHistory.invoke()
                onTitleReceived?.invoke(webView?.title)
                setVisibility.invoke(View.VISIBLE)
            }
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        var result: Boolean
        url?.let {
            when {
                url.startsWith("mailto:") -> {
                    callback?.loadMailto(url)
                    result = true
                }

                url.startsWith("tel:") -> {
                    callback?.loadPhone(url)
                    result = true
                }

                // An HTTPS link ending in .pdf is loaded through an embedded document viewer, with
                // the original URL appended.
                url.endsWith(".pdf") and url.startsWith("https://") -> {
                    val pdfUrl =
                        "https://drive.google.com/viewerng/viewer?embedded=true&url=" + url
                    loadUrl(pdfUrl)
                    result = true
                }

                else -> {
                    // A custom handler that returns true takes the URL. false or no handler falls
                    // back to the default.
                    if (customUrlLoading?.invoke(url) == true) {
                        result = true
                    } else {
                        result = super.shouldOverrideUrlLoading(view, url)
                    }
                }
            }
        } ?: run {
            // No URL: report a network error
            callback?.onError(BCUiNetworkError)
            result = true
        }

        return result
    }

    /**
     * Marks the current load as failed so onPageFinished will not show the view. Code -10 instead
     * shows the view after 100 ms on the main thread, codes 404 and -2 report BCUiNetworkError,
     * and any other code only sets the flag.
     */
    private fun handleError(errorCode: Int?) {
        loadFailed = true
        when (errorCode) {
            -10 -> {
                Handler(Looper.getMainLooper()).postDelayed(
                    { setVisibility.invoke(View.VISIBLE) },
                    100
                )
            }

            404,
            -2 -> {
                callback?.onError(BCUiNetworkError)
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        pageLoadLatch = CountDownLatch(1)

        val failedUrl = view?.url?.split("?")?.get(0)
        val sentUrl = request?.url?.toString()?.split("?")?.get(0)
        // Acts when the main page, compared without its query, fails, or when the view is on
        // about:blank. Errors for subresources are ignored.
        if (failedUrl != null && (failedUrl.equals("about:blank", ignoreCase = true) || failedUrl == sentUrl)) {
            handleError(error?.errorCode)
        }
        pageLoadLatch.countDown()
    }

    companion object {
    }
}

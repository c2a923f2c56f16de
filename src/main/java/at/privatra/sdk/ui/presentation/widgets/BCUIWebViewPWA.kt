/*
 * Hosts a web app in a WebView, routes its navigation to native actions, and reports page-load
 * state to a host callback. Setup enables JavaScript, DOM and database storage, cookies and
 * geolocation, and exposes a JavaScript bridge named privatra. A load goes through load or
 * loadHome, which post loadUrl after a delay and mark history for reset. Then onPageStarted,
 * onReceivedError and onPageFinished share loadErrored, historyResetPending and pageLoadLatch to
 * decide whether the page succeeded. The view stays invisible until a page finishes without error;
 * special schemes, mail, phone and non-https links are handed to intents or the callback instead
 * of loading here.
 */
package at.privatra.sdk.ui.presentation.widgets

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import at.privatra.sdk.core.network.BCNetworkUtil
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.BCUtilDeviceInfo
import at.privatra.sdk.ui.presentation.viewservices.BCUILocationService
import at.privatra.sdk.ui.presentation.viewservices.permission.BCUIPermissionResultHandler

import java.io.File
import java.util.concurrent.CountDownLatch

import timber.log.Timber

/**
 * Starts INVISIBLE and is shown only by onPageFinished after a matching page finishes with no
 * recorded error.
 */
class BCUIWebViewPWA : WebView {
    /**
     * Each callback reads the listener when it fires, so while it is null those events are
     * dropped.
     */
    var webViewPWAListener: BCUIWebViewPWACallback?
        get() = listener
        set(value) {
            listener = value
        }

    private lateinit var jsBridge: JsBridge
    private var listener: BCUIWebViewPWACallback? = null

    /**
     * Set by handleLoadError and cleared in onPageStarted; while true, onPageFinished hides the
     * spinner but skips the history reset, onRefreshed and the reveal.
     */
    internal var loadErrored: Boolean = false

    /**
     * Set just before each delayed loadUrl in load and consumed by the next successful
     * onPageFinished, which then clears the back history.
     */
    internal var historyResetPending: Boolean = false

    /**
     * Has a count of zero by default, so await returns at once; the error callbacks swap in a
     * count-one latch and count it down when they are done.
     */
    internal var pageLoadLatch = CountDownLatch(0)

    constructor(context: Context) : super(context) {
        initPwa()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPwa()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initPwa()
    }

    @Suppress("ComplexMethod")
    private fun initPwa() {
        visibility = View.INVISIBLE
        jsBridge = JsBridge()
        try {
            // Get may throw BCTokenException, in which case remote debugging stays off; only the
            // STAGING environment turns it on.
            val tokenManager = BCTokenManager.Instance.get()
            if (tokenManager.environment == BCTokenManager.Environment.STAGING) {
                setWebContentsDebuggingEnabled(true)
            }
        } catch (exception: BCTokenException) {
            // do nothing
        }
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        settings.javaScriptEnabled = true
        // With multiple windows on, links that open a new window reach onCreateWindow, which loads
        // them in this same view.
        settings.setSupportMultipleWindows(true)
        settings.domStorageEnabled = true
        // the application cache of WebSettings is gone from API 33 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val applicationContext = context.applicationContext
            val cacheDir: File = applicationContext.cacheDir
            settings.setAppCachePath(cacheDir.absolutePath)
            settings.setAppCacheEnabled(true)
        }
        // enable database storage for the webview
        settings.databaseEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setGeolocationEnabled(true)
        // The cache mode is chosen once, from the network state at construction.
        applyNetworkCachePolicy()
        // Page scripts reach JsBridge as window.privatra.
        addJavascriptInterface(jsBridge, "privatra")
        // Replaces the whole user agent string with the device info string.
        settings.userAgentString = BCUtilDeviceInfo.getDeviceInfo(context)
        webChromeClient = object : WebChromeClient() {

            override fun onCreateWindow(webView: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                // requestFocusNodeHref fills this message's data bundle with the focused link
                // under the key url; if one is found it loads here and true is returned, otherwise
                // false and no window opens. resultMsg is not used.
                val href = webView?.handler?.obtainMessage()
                webView?.requestFocusNodeHref(href)
                href?.data?.getString("url")?.let {
                    loadUrl(it)
                    return true
                }
                return false
            }

            /**
             * Update loading progress of a WebView
             */
            override fun onProgressChanged(webView: WebView?, newProgress: Int) {
                super.onProgressChanged(webView, newProgress)
                webViewPWAListener?.onLoadingProgressChanged(newProgress)
            }

            /**
             * On loading a page that requests access to location details
             * The user is first asked to permit the location services of the phone.
             * Then the user is asked to grant the web page access to the location data.
             */
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                val locationService = BCUILocationService()
                // Location off on the device denies at once; with no listener the method returns
                // without invoking the callback. The retain flag is false in every path, so the
                // answer is not remembered for the origin.
                if (locationService.isLocationServiceEnabled(context)) {
                    val listener = webViewPWAListener ?: return
                    listener.requestLocationPermission(object : BCUIPermissionResultHandler {
                        override fun granted() {
                            callback?.invoke(origin, true, false)
                        }

                        override fun notGranted() {
                            callback?.invoke(origin, false, false)
                        }

                        override fun denied() {
                            callback?.invoke(origin, false, false)
                        }
                    })
                } else {
                    callback?.invoke(origin, false, false)
                }
            }

            /**
             * Swallow all console messages of the web page.
             */
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // no operation
                return true
            }
        }

        webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Each new page starts with a released latch and no error, so a failure on an
                // earlier page cannot block or hide this one.
                pageLoadLatch = CountDownLatch(0)
                loadErrored = false
                // show an indeterminate loading animation
                webViewPWAListener?.showLoading(true)
                // Catches mailto and tel urls that start a page load; the returned flag is not
                // used here.
                handleUrlLoad(url)
            }

            // Extracted to don't duplicate code between the two functions onReceivedError in api<23 and api>23
            @Suppress("MagicNumber")
            private fun handleLoadError(errorCode: Int?) {
                // A main-frame failure marks the load as failed even when no error code is given.
                loadErrored = true
                if (errorCode == null) return

                when (errorCode) {
                    -10 -> {
                        // For code -10 it goes back after LOAD_ERROR_MANIFEST_FILE_DELAY (100 ms);
                        // every other code only sets the flag. Handler() with no argument posts to
                        // the looper of the calling thread.
                        Handler().postDelayed(
                                {
                                    goBack()
                                },
                                LOAD_ERROR_MANIFEST_FILE_DELAY
                        )
                    }
                }
            }

            @Deprecated("")
            @Suppress("DEPRECATION")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // keep the latch locked while the error is handled
                pageLoadLatch = CountDownLatch(1)
                // only handled here below API 23
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // Only below API 23; from API 23 on the request-based overload handles errors
                    // instead.
                    handleLoadError(errorCode)
                }
                pageLoadLatch.countDown()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // keep the latch locked while the error is handled
                pageLoadLatch = CountDownLatch(1)
                // only handled here from API 23 on
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Compare the current and the failing url without their query,
                    // so errors of other resources than the page itself are ignored
                    val simplifiedCurrentUrl = view?.url?.split("?")?.get(0)
                    val simplifiedFailingUrl = request?.url?.toString()?.split("?")?.get(0)

                    // Only handle the error if:
                    // the currently open url is about:blank,
                    // or if the simplifiedCurrentUrl and simplifiedFailingUrl are equal
                    if (simplifiedCurrentUrl != null &&
                            (simplifiedCurrentUrl.equals("about:blank", ignoreCase = true) || simplifiedCurrentUrl == simplifiedFailingUrl)) {
                        // A current url of about:blank means the first page after loadHome failed
                        // to load.
                        handleLoadError(error?.errorCode)
                    }
                }
                // Releases any onPageFinished that is waiting on this latch.
                pageLoadLatch.countDown()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val simplifiedCurrentUrl = view?.url?.split("?")?.get(0)
                val simplifiedFinishedUrl = url?.split("?")?.get(0)
                // hide indeterminate loading animation
                if (simplifiedCurrentUrl != null && !simplifiedCurrentUrl.equals("about:blank", ignoreCase = true) && simplifiedCurrentUrl == simplifiedFinishedUrl) {
                    try {
                        // Blocks only while an error callback holds a count-one latch, so the
                        // error flag below is read after that handler is done.
                        pageLoadLatch.await()
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    webViewPWAListener?.showLoading(false)
                    if (!loadErrored && !url.equals("about:blank", ignoreCase = true)) {
                        if (historyResetPending) {
                            historyResetPending = false
                            // Drops the history, so back navigation cannot return to about:blank
                            // or to pages from before the load.
                            clearHistory()
                        }
                        webViewPWAListener?.onRefreshed()
                        // reveal the webview once the page has settled
                        postDelayed({ visibility = View.VISIBLE }, PAGE_FINISH_FINAL_CHECK_DELAY)
                    }
                }
            }

            @Suppress("ReturnCount")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // guard against crash when url is null
                if (url == null) {
                    webViewPWAListener?.showNetworkError()
                    return true
                }
                // The null and offline checks come first, so while offline every url is refused,
                // custom schemes included.
                if (!BCNetworkUtil.isNetworkConnected(context)) {
                    webViewPWAListener?.showNetworkError()
                    return true
                }
                if (url.startsWith("privatra://closewebview")) {
                    webViewPWAListener?.finish()
                    return true
                }
                if (url.startsWith("externalbrowser-allow-resume://")) {
                    webViewPWAListener?.allowResume(true)
                    val separatedUrl = url.substring(31)
                    openExternalUrl("https://$separatedUrl")
                    return true
                }
                if (url.startsWith("externalbrowser://")) {
                    webViewPWAListener?.allowResume(false)
                    val separatedUrl = url.substring(18)
                    openExternalUrl("https://$separatedUrl")
                    return true
                }
                if (url.startsWith("mailto:")) {
                    openMailto(url)
                    return true
                }
                if (url.startsWith("tel:")) {
                    openDialer(url)
                    return true
                }
                // https urls other than the Play Store load inside the webview,
                // plain http urls are refused
                if (url.startsWith("https") && !url.contains("play.google.com")) {
                    // The base class returns false here, so the WebView loads the url itself.
                    return super.shouldOverrideUrlLoading(view, url)
                } else if (url.startsWith("http") && !url.contains("play.google.com")) {
                    webViewPWAListener?.showHttpError()
                    return true
                }
                // Reached by Play Store links and any other scheme not handled above.
                openExternalUrl(url)
                return true
            }
        }
    }

    /**
     * Set the webviews cache mode
     * @param useCache True sets the mode to load from cache, comes handy when the user load the pwa without a network
     * at hand. False restores the default behavior: load from network if cache is not up to date.
     */
    private fun applyCacheMode(useCache: Boolean) {
        if (useCache) {
            // Cached content is used even if stale, and the network only when nothing is cached.
            settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        } else {
            settings.cacheMode = WebSettings.LOAD_DEFAULT
        }
    }

    /**
     * Applies the desired caching operation mode depending on the current state of the network connection
     */
    private fun applyNetworkCachePolicy() {
        // Example: offline or on a bad network gives true and cache-first mode; connected and good
        // gives LOAD_DEFAULT.
        applyCacheMode(!BCNetworkUtil.isNetworkConnected(context) || BCNetworkUtil.isBadNetwork(context))
    }

    internal fun openExternalUrl(url: String) {
        try {
            val webpage = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            // When no app can handle the intent it is only logged; any exception from parsing or
            // starting is logged too.
            val resolveInfo = intent.resolveActivity(context.packageManager)
            if (resolveInfo != null) {
                context.startActivity(intent)
            } else {
                Timber.e("No app found - intent can't be handled")
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Returns true when the url was handed to the mail or dialer intent.
     */
    private fun handleUrlLoad(url: String?): Boolean {
        if (url != null) {
            if (url.startsWith("mailto:")) {
                openMailto(url)
                return true
            } else if (url.startsWith("tel:")) {
                openDialer(url)
                return true
            }
        }
        return false
    }

    internal fun openMailto(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        try {
            // With no matching app the ActivityNotFoundException is only logged.
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Timber.e(e)
        }
    }

    internal fun openDialer(url: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse(url)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Timber.e(e)
        }
    }

    /**
     * Bridge methods run on a WebView background thread, so each one posts its work to the view's
     * UI thread before it touches the view or the listener.
     */
    private inner class JsBridge {
        @JavascriptInterface
        fun native_bc_refresh_history() {
            post { webViewPWAListener?.onRefreshed() }
        }

        @JavascriptInterface
        fun native_bc_close_webview() {
            post { webViewPWAListener?.finish() }
        }

        @JavascriptInterface
        fun native_bc_card_menu_use_close() {
            post {
                // Clears the history before telling the host to refresh.
                clearHistory()
                webViewPWAListener?.onRefreshed()
            }
        }

        @JavascriptInterface
        fun native_bc_open_external_allow_resume(url: String) {
            post {
                webViewPWAListener?.allowResume(true)
                // The url is opened as given, with no https prefix added as in the scheme routes.
                openExternalUrl(url)
            }
        }

        @JavascriptInterface
        fun native_bc_open_external(url: String) {
            post {
                webViewPWAListener?.allowResume(false)
                openExternalUrl(url)
            }
        }
    }

    interface BCUIWebViewPWACallback {
        fun onRefreshed()
        fun finish()
        fun showNetworkError()
        fun showHttpError()
        fun allowResume(isResumeAllowed: Boolean)
        fun onLoadingProgressChanged(progress: Int)
        fun requestLocationPermission(resultHandler: BCUIPermissionResultHandler)
        fun showLoading(isLoading: Boolean)
    }

    /**
     * about:blank loads at once and the target follows 200 ms later through load, so an error on
     * the target is still caught while the current url is about:blank.
     */
    fun loadHome(url: String) {
        this.loadUrl("about:blank")
        load(url)
    }

    fun load(url: String) {
        this.postDelayed(
                {
                    // Set inside the delayed task, so the reset applies to this load and not to
                    // the about:blank from loadHome.
                    historyResetPending = true
                    loadUrl(url)
                },
                WEBVIEW_MANIFEST_FILE_LOAD_DELAY_MS
        )
    }

    /**
     * Returns false when there is no history, so the caller can handle back itself.
     */
    fun navigateBack(): Boolean {
        if (canGoBack()) {
            goBack()
            return true
        }
        return false
    }

    @Suppress("MagicNumber")
    companion object {
        /**
         * Delays in milliseconds: the back step after error -10, the delay before a load, and the
         * reveal after a finished page.
         */
        private const val LOAD_ERROR_MANIFEST_FILE_DELAY = 100L
        private const val WEBVIEW_MANIFEST_FILE_LOAD_DELAY_MS = 200L
        private const val PAGE_FINISH_FINAL_CHECK_DELAY = 200L
    }
}

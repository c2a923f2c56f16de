/*
 * A WebView set up for embedded pages. It turns on JavaScript, DOM storage, multiple windows,
 * geolocation and cookies, picks a cache mode from the network state, and follows the context's
 * dark mode. It owns a CommonWebChromeClient and a CommonWebViewClient that call back into it
 * through lambdas, so new-window and PDF loads both go through load(). The client also reports the
 * first finished page and the page title, and says when the view may appear. The view starts
 * invisible, and setting callback pushes it into both clients.
 */
package at.privatra.sdk.ui.features.common.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import at.privatra.sdk.core.network.BCNetworkUtil
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.presentation.extensions.isDarkMode

@SuppressLint("RestrictedApi")
@Suppress("MagicNumber")
open class CommonWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = ZERO
) : WebView(context, attrs, defStyleAttr) {

    open var onInitialPageLoaded: (() -> Unit)? = null
    /**
     * Gate for clearHistory. Only a clear requested through the client's clearHistory lambda goes
     * through; direct calls from anywhere else are ignored.
     */
    private var pendingHistoryClear = false

    /**
     * Reads the client's flag. It flips once, on the first successful onPageFinished, and is not
     * reset here.
     */
    open fun isInitialPageLoaded(): Boolean = webViewClient.isInitialPageLoaded.get()

    fun navigateBack(): Boolean {
        if (canGoBack()) {
            goBack()
            return true
        }
        return false
    }

    /**
     * The null initializer does not run this setter, so it can refer to the two clients declared
     * below. Later assignments hand the same instance to both of them.
     */
    open var callback: CommonWebViewCallback? = null
        set(value) {
            field = value

            // propagate callback to all inner objects
            chromeClient.callback = callback
            webViewClient.callback = callback
        }

    private val chromeClient = CommonWebChromeClient(
        loadUrl = { url ->
            // when a new window is opened we will load its source
            // in the current view instead.
            load(url)
        }
    )

    /**
     * Routes client events back into this view. onFirstLoad reads onInitialPageLoaded when it
     * fires, so the hook can be set after construction.
     */
    private val webViewClient = CommonWebViewClient(
        context = context,
        clearHistory = {
            pendingHistoryClear = true
            clearHistory()
        },
        loadUrl = { url ->

            load(url)
        },
        onFirstLoad = { onInitialPageLoaded?.invoke() },
        goBack = { this.goBack() },
        setVisibility = { visibility: Int -> setVisibility(visibility) },
        onTitleReceived = { title -> contentDescription = title }
    )

    /**
     * Each flagged request clears the history once. Resetting the flag turns any further call into
     * a no-op until the client asks again.
     */
    override fun clearHistory() {
        if (pendingHistoryClear) {
            pendingHistoryClear = false
            super.clearHistory()
        }
    }

    /**
     * Posts the load to the view's message queue to run 200 ms later, so it never runs inside the
     * calling callback. Several calls run in the order they were made.
     */
    fun load(url: String) {
        postDelayed({
            super.loadUrl(url)
        }, 200L)
    }

    fun setUserAgent(userAgent: String) {
        this.settings.userAgentString = userAgent
    }

    init {
        // Hidden until the first page has finished loading
        this.visibility = View.INVISIBLE

        // Remote debugging is enabled only for the staging environment. If reading the environment
        // throws BCTokenException, debugging stays at its default.
        try {
            if (BCTokenManager.Instance.get().environment == BCTokenManager.Environment.STAGING) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
        } catch (e: BCTokenException) {
            // ignored
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        this.settings.javaScriptEnabled = true
        this.settings.setSupportMultipleWindows(true)
        this.settings.domStorageEnabled = true

        this.settings.databaseEnabled = true

        this.settings.javaScriptCanOpenWindowsAutomatically = true
        this.settings.setGeolocationEnabled(true)

        // Online with a good connection, normal caching is used. Otherwise cached copies are
        // preferred even when they are stale.
        if (BCNetworkUtil.isNetworkConnected(this.context) && !BCNetworkUtil.isBadNetwork(this.context)) {
            this.settings.cacheMode = WebSettings.LOAD_DEFAULT
        } else {
            this.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }

        this.webChromeClient = chromeClient
        setWebViewClient(webViewClient)

        // Touches are passed on, not consumed here
        this.setOnTouchListener { _, _ ->
            false
        }

        // Force-dark is set explicitly in both directions where it is supported, so the page
        // follows the context's current mode.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            context.isDarkMode().apply {
                if (this) {
                    WebSettingsCompat.setForceDark(getSettings(), WebSettingsCompat.FORCE_DARK_ON)
                } else {
                    WebSettingsCompat.setForceDark(getSettings(), WebSettingsCompat.FORCE_DARK_OFF)
                }
            }
        }
        // In dark mode, darkening comes only from the page's own dark theme.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY) && context.isDarkMode()) {
            WebSettingsCompat.setForceDarkStrategy(
                settings,
                WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY
            )
        }
    }

    companion object {
        const val ZERO: Int = 0
    }
}

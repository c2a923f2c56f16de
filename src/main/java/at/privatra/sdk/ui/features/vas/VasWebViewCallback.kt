/*
 * Lists what a screen must answer for the page, on top of the CommonWebViewCallback calls. Only
 * getCanPay and getLoyaltyData hand a value back to the page; every other call is one-way.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.features.common.webview.CommonWebViewCallback

/**
 * The calls of a mini-app page (window.privatra) that its screen answers.
 */
interface VasWebViewCallback : CommonWebViewCallback {
    fun share(content: String)

    fun onLoad(url: String)

    fun onPayment(paymentParams: String)

    fun requestReview()

    fun onVibrate()

    fun onSound(soundType: String)

    fun showNavigationOfCurrentBottomSheet()

    fun hideNavigationOfCurrentBottomSheet()

    fun onOnboarding()

    fun onRequestLocation()

    fun onScanner()

    fun getCanPay(): Boolean

    /**
     * May return null.
     */
    fun getLoyaltyData(): String?

    fun onOverlayWebView(url: String, options: String?, heightInPercent: Int, title: String?, miniAppId: String?)

    fun setMiniAppId(id: String)
}

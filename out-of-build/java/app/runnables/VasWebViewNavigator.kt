/*
 * Performs one step on a VasWebView chosen by kind. Kind 0 calls a, sendLoyaltyData, d, c and
 * sendCanPay in that order, 1 clears history, and any other kind goes back.
 */
package app.runnables

import at.privatra.sdk.ui.features.vas.VasWebView

class VasWebViewNavigator(
  val webView: VasWebView,
  val kind: Int,
) : () -> Unit {

  override fun invoke() {
    when (kind) {
      0 -> {
        webView.a()
        webView.sendLoyaltyData()
        webView.d()
        webView.c()
        webView.sendCanPay()
      }
      1 -> webView.clearHistory()
      else -> webView.goBack()
    }
  }
}

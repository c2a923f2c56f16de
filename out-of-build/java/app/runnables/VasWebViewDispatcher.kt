/*
 * Applies one untyped argument to a VasWebView according to kind: it stores a string or boolean
 * and resends it, loads a URL, or posts a visibility change. An argument of the wrong type throws
 * ClassCastException.
 */
package app.runnables

import at.privatra.sdk.ui.features.vas.VasWebView

class VasWebViewDispatcher(
  val webView: VasWebView,
  val kind: Int,
) : (Any?) -> Unit {

  override operator fun invoke(arg: Any?) {
    when (kind) {
      0 -> {
        webView.B = arg as String

        webView.sendLoyaltyData()
      }
      1 -> {
        webView.E = arg as Boolean

        webView.sendCanPay()
      }
      2 -> webView.loadUrl(arg as String)
      else -> {
        val visibility = (arg as Number).toInt()

        webView.post(ViewActionRunnable(webView, visibility, ViewActionRunnable.VIEW_SET_VISIBILITY))
      }
    }
  }
}

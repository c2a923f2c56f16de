/*
 * Wraps a string and a numeric kind in a Runnable that, when run, hands the string to one callback
 * on bridge.c chosen by kind. The first constructor fixes kind at 6, whose branch reads the string
 * as overlay JSON, while the second lets the caller pick any kind. Every branch uses a safe call,
 * so a null bridge.c makes run do nothing.
 */
package app.runnables

import at.privatra.sdk.ui.features.vas.VasWebViewJSBridge
import org.json.JSONObject

class JsBridgeRunnable : Runnable {

  val bridge: VasWebViewJSBridge
  val value: String
  /**
   * Selects the branch in run: 0 to 5 each call one callback, 6 parses overlay JSON, and any other
   * value calls onPayment, as 4 does.
   */
  val kind: Int

  /** Creates a runnable that opens the overlay web view described by [dataJson]. */
  constructor(dataJson: String, webViewJSBridge: VasWebViewJSBridge) {
    this.bridge = webViewJSBridge
    this.value = dataJson
    this.kind = 6
  }

  /** Creates a runnable that passes [value] to the callback selected by [kind]. */
  constructor(bridge: VasWebViewJSBridge, value: String, kind: Int) {
    this.bridge = bridge
    this.value = value
    this.kind = kind
  }

  override fun run() {
    when (kind) {
      0 -> bridge.c?.miniAppId = value
      1 -> bridge.c?.share(value)
      2 -> bridge.c?.onLoad(value)
      3 -> bridge.c?.onSound(value)
      4 -> bridge.c?.onPayment(value)
      5 -> bridge.c?.loadExternalBrowser(value)
      6 -> {
        try {
          val overlay = JSONObject(value)
          // Only url is required; if it is missing, getString throws and the outer catch drops the
          // request, so no callback fires.
          val url = overlay.getString("url")
          val title = if (overlay.has("title")) overlay.getString("title") else null
          val options = if (overlay.has("options")) overlay.getString("options") else null
          // If heightInPercent is absent or not an integer string, such as "50%", the height falls
          // back to 100, while "75" gives 75.
          val height = try {
            Integer.parseInt(overlay.getString("heightInPercent"))
          } catch (e: Exception) {
            100
          }

          val miniAppId = if (overlay.has("miniAppId")) overlay.getString("miniAppId") else null

          bridge.c?.onOverlayWebView(url, title, height, options, miniAppId)
        } catch (e: Exception) {
          // Invalid overlay parameters are ignored
        }
      }
      else -> bridge.c?.onPayment(value)
    }
  }
}

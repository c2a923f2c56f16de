/*
 * Runs one of nine actions on bridge.c chosen by kind, and kinds above 8 call onVibrate. Kinds 1
 * and 8 read a value from bridge.c and pass it to bridge.b or bridge.a, and a null bridge.c skips
 * that call.
 */
package app.runnables

import at.privatra.sdk.ui.features.vas.VasWebViewJSBridge

class VasCallbackRunnable(
  val bridge: VasWebViewJSBridge,
  val kind: Int,
) : Runnable {

  override fun run() {
    when (kind) {
      0 -> bridge.c?.requestReview()
      1 -> {
        val callback = bridge.c
        if (callback != null) {
          bridge.b.invoke(callback.canPay)
        }
      }
      2 -> bridge.c?.showNavigationOfCurrentBottomSheet()
      3 -> bridge.c?.hideNavigationOfCurrentBottomSheet()
      4 -> bridge.c?.onOnboarding()
      5 -> bridge.c?.onClose()
      6 -> bridge.c?.onScanner()
      7 -> bridge.c?.onRequestLocation()
      8 -> {
        val callback = bridge.c
        if (callback != null) {
          // A null loyaltyData is still sent, as the text null.
          val jsonData = callback.loyaltyData ?: "null"
          bridge.a.invoke(jsonData)
        }
      }
      else -> bridge.c?.onVibrate()
    }
  }
}

package app.webview

import at.privatra.sdk.ui.features.webview.WebViewJSBridge

/**
 * Forwards a bridge event to the callback: 0 forbids resuming, 1 closes, 2 allows resuming,
 * any other mode runs the bridge action.
 */
class JsBridgeTask(
    val bridge: WebViewJSBridge,
    val mode: Int,
) : Runnable {
    override fun run() {
        // The callback is read on each run; when it is null the event is dropped.
        when (mode) {
            0 -> bridge.callback?.onAllowResume(false)
            1 -> bridge.callback?.onClose()
            2 -> bridge.callback?.onAllowResume(true)
            else -> bridge.action?.invoke()
        }
    }
}

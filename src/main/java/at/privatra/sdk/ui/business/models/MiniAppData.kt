package at.privatra.sdk.ui.business.models

import android.net.Uri

/**
 * A payment a VAS mini app asks for: its code (a URL carrying the x-callback URLs of the mini app)
 * and whether the mini app stays open in the overlay web view meanwhile.
 */
class MiniAppData(val code: String, val keepMiniAppOpen: Boolean) {

    val isOverlayWebView: Boolean
        get() = keepMiniAppOpen

    private val uri: Uri = Uri.parse(code)

    val xSuccess: String get() = parameter("x-success")
    val xError: String get() = parameter("x-error")
    val xCancel: String get() = parameter("x-cancel")

    private fun parameter(name: String): String =
        (if (uri.isHierarchical) uri.getQueryParameter(name) else null) ?: ""
}

package at.privatra.sdk.token

import at.privatra.sdk.core.network.BCRestResponse
import org.json.JSONObject

/**
 * The server's answer to a scanned QR code: what to do ("action") and where ("url"), with the "title" and
 * "message" shown to the user on success or error; a mini-app's code names the mini-app and whether it needs an
 * active card.
 */
class BCTokenQRCodeResponse(response: BCRestResponse) {

    enum class QRCodeAction {
        SILENT, WEBVIEW, WEBVIEW_INTERNAL, SUCCESS, ERROR
    }

    val action: QRCodeAction
    val url: String?
    val title: String?
    val message: String?
    val miniAppId: String?
    val activeCardRequired: Boolean

    init {
        val json = JSONObject(response.responseBody ?: "{}")
        action = try {
            QRCodeAction.valueOf(json.optString("action", "ERROR").uppercase())
        } catch (e: IllegalArgumentException) {
            QRCodeAction.ERROR
        }
        url = if (json.isNull("url")) null else json.getString("url")
        title = if (json.isNull("title")) null else json.getString("title")
        message = if (json.isNull("message")) null else json.getString("message")
        miniAppId = if (json.isNull("mini_app_id")) null else json.getString("mini_app_id")
        activeCardRequired = json.optBoolean("active_card_required", false)
    }
}

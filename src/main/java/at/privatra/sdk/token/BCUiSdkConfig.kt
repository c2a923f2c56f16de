package at.privatra.sdk.token

import org.json.JSONObject

/**
 * Switches of the UI that the server sets per wallet ("ui_sdk_config").
 */
data class BCUiSdkConfig(
    val isCardHeaderCameraButton: Boolean,
    val isVasView: Boolean
) {
    fun toJson(): String = JSONObject()
        .put("card_header_camera_button", isCardHeaderCameraButton)
        .put("vas_view", isVasView)
        .toString()

    /**
     * Which accounts the PrisaNo flow offers: the current one (MERCHANT_SCAN) or all (USER_SCAN).
     */
    enum class AppType { MERCHANT_SCAN, USER_SCAN }

    companion object {
        @JvmStatic
        fun fromJson(json: String?): BCUiSdkConfig? {
            if (json == null) return null
            val obj = JSONObject(json)
            return BCUiSdkConfig(
                obj.optBoolean("card_header_camera_button", false),
                obj.optBoolean("vas_view", false)
            )
        }
    }
}

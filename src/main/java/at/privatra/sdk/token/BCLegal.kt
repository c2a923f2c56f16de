/*
 * Legal terms stored as a JSON string: toJson writes the version and both addresses under
 * snake_case keys, and fromJson reads those keys back.
 */
package at.privatra.sdk.token

import org.json.JSONObject

/**
 * Legal terms in a version the user has to accept.
 */
data class BCLegal(
    private val version: Int,
    private val dataPrivacyUrl: String?,
    private val termsAndConditionsUrl: String?
) {
    fun getVersion(): Int = version

    fun getDataPrivacyUrl(): String? = dataPrivacyUrl

    fun getTermsAndConditionsUrl(): String? = termsAndConditionsUrl

    /**
     * put drops a key whose value is null; fromJson reads the absent key as an empty string and
     * ifEmpty restores null, so null addresses survive the round trip.
     */
    fun toJson(): String = JSONObject()
        .put("version", version)
        .put("data_privacy_url", dataPrivacyUrl)
        .put("terms_and_conditions_url", termsAndConditionsUrl)
        .toString()

    companion object {
        @JvmStatic
        fun fromJson(json: String?): BCLegal? {
            if (json == null) return null
            // Malformed text or a missing version throws JSONException, which is not caught here.
            val obj = JSONObject(json)
            return BCLegal(
                obj.getInt("version"),
                obj.optString("data_privacy_url").ifEmpty { null },
                obj.optString("terms_and_conditions_url").ifEmpty { null }
            )
        }
    }
}

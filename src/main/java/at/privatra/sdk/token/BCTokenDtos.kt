/*
 * Parses the token server's JSON bodies into plain Kotlin holders with org.json, each through a
 * companion fromJson, most marked @JvmStatic so Java calls it on the class. Parsers that return a
 * non-null holder read a null body as "{}", so absent fields take their defaults, while the limit
 * and overlay parsers return null for a null body. The limit, button and overlay holders also
 * write themselves back to JSON under the keys their parsers read. Nested buttons all go through
 * BCTokenDtoButton.fromJson, and stringOrNull serves every string field.
 */
package at.privatra.sdk.token

import org.json.JSONArray
import org.json.JSONObject

// DTOs of the token server's JSON answers; the mapping to the SDK's models is in BCTokenRestMapping.kt.

private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

/** "mode_select": whether requests are signed (HTTP signature) instead of carrying the JWT. */
class BCTokenDtoSecurityMode(val isSignature: Boolean) {
    companion object {
        /**
         * An absent "signature" or a null body reads as false, so isSignature is false then.
         */
        @JvmStatic
        fun fromJson(json: String?): BCTokenDtoSecurityMode =
            BCTokenDtoSecurityMode(JSONObject(json ?: "{}").optBoolean("signature", false))
    }
}

/** A web view URL ("url"). */
class BCTokenDtoWebViewUrl(val url: String?) {
    companion object {
        /**
         * A missing or JSON-null "url" gives a null url, not an exception.
         */
        @JvmStatic
        fun fromJson(json: String?): BCTokenDtoWebViewUrl =
            BCTokenDtoWebViewUrl(JSONObject(json ?: "{}").stringOrNull("url"))
    }
}

/** "public/onboarded_cards_count": the number of onboarded cards ("count"). */
class BCTokenDtoOnboardedCardsCount(val count: Int) {
    companion object {
        /**
         * An absent "count" or a null body gives 0, so no answer and zero onboarded cards look the
         * same.
         */
        @JvmStatic
        fun fromJson(json: String?): BCTokenDtoOnboardedCardsCount =
            BCTokenDtoOnboardedCardsCount(JSONObject(json ?: "{}").optInt("count", 0))
    }
}

/** A card's limit ("limit"). */
class BCTokenDtoLimit(val amount: Long?, val used: Long?, val currency: String?) {
    /**
     * JSONObject.put with a null value stores no key, so null fields are left out and fromJson
     * reads them back as null.
     */
    fun toJson(): String = JSONObject().put("amount", amount).put("used", used).put("currency", currency).toString()

    companion object {
        @JvmStatic
        fun fromJson(json: String?): BCTokenDtoLimit? {
            // A null string gives null; otherwise the string must be the limit object itself, with
            // "amount", "used" and "currency" at its top level.
            if (json == null) return null
            val obj = JSONObject(json)
            // getLong throws JSONException when a present value cannot be read as a number; absent
            // or null fields become null.
            return BCTokenDtoLimit(
                if (obj.isNull("amount")) null else obj.getLong("amount"),
                if (obj.isNull("used")) null else obj.getLong("used"),
                obj.stringOrNull("currency")
            )
        }
    }
}

/** A button of an overlay or tutorial page ("label"/"title", "action", "url", "target", colours). */
class BCTokenDtoButton(
    val label: String?, val action: String?, val url: String?, val target: String?,
    val fontColor: String?, val backgroundColor: String?
) {
    /**
     * Writes "label", never "title", and drops null fields; fromJson reads "label" first, so the
     * round trip keeps the label.
     */
    fun toJson(): JSONObject = JSONObject().put("label", label).put("action", action).put("url", url).put("target", target)
        .put("font_color", fontColor).put("background_color", backgroundColor)

    companion object {
        // Not @JvmStatic, so Java reaches it through Companion. A null object, which optJSONObject
        // gives for a missing or non-object key, yields null; "title" is used only when "label" is
        // missing or null.
        fun fromJson(obj: JSONObject?): BCTokenDtoButton? = obj?.let {
            BCTokenDtoButton(
                it.stringOrNull("label") ?: it.stringOrNull("title"), it.stringOrNull("action"), it.stringOrNull("url"),
                it.stringOrNull("target"), it.stringOrNull("font_color"), it.stringOrNull("background_color")
            )
        }
    }
}

/** A card's overlay message ("overlay"). */
class BCTokenDtoOverlay(
    val title: String?, val body: String?, val imageUrl: String?, val priority: Int, val type: String?,
    val primaryButton: BCTokenDtoButton?, val secondaryButton: BCTokenDtoButton?
) {
    /**
     * Buttons are nested as objects, which fromJson's optJSONObject finds again; a null button
     * drops its key.
     */
    fun toJson(): String = JSONObject().put("title", title).put("body", body).put("image_url", imageUrl).put("priority", priority)
        .put("type", type).put("primary_button", primaryButton?.toJson()).put("secondary_button", secondaryButton?.toJson()).toString()

    companion object {
        @JvmStatic
        fun fromJson(json: String?): BCTokenDtoOverlay? {
            // A null string gives null, and an absent "priority" becomes 0.
            if (json == null) return null
            val obj = JSONObject(json)
            return BCTokenDtoOverlay(
                obj.stringOrNull("title"), obj.stringOrNull("body"), obj.stringOrNull("image_url"), obj.optInt("priority", 0),
                obj.stringOrNull("type"), BCTokenDtoButton.fromJson(obj.optJSONObject("primary_button")),
                BCTokenDtoButton.fromJson(obj.optJSONObject("secondary_button"))
            )
        }
    }
}

/** A page of the tutorial. */
class BCTokenDtoTutorialPage(
    val imageUrl: String?, val title: String?, val titleColor: String?, val message: String?, val fontColor: String?,
    val primaryButton: BCTokenDtoButton?, val secondaryButton: BCTokenDtoButton?
)

/** A menu entry. */
class BCTokenDtoCardMenuItem(
    val iconUrl: String?, val url: String?, val title: String?, val subtitle: String?, val type: String?
)

/** A menu section ("id", "display_name", "icon_url", "items"). */
class BCTokenDtoCardMenuSection(
    val id: String, val displayName: String?, val iconUrl: String?, val items: List<BCTokenDtoCardMenuItem>
)

/** "wallet/menus" and "wallet/menu": the wallet's section and the cards' sections. */
class BCTokenDtoCardMenu(val walletSection: BCTokenDtoCardMenuSection?, val cardSections: List<BCTokenDtoCardMenuSection>?) {
    companion object {
        /**
         * getString throws JSONException when "id" is missing, failing the whole fromJson; a
         * missing "items" gives an empty item list.
         */
        private fun section(obj: JSONObject): BCTokenDtoCardMenuSection {
            val items = ArrayList<BCTokenDtoCardMenuItem>()
            val array = obj.optJSONArray("items") ?: JSONArray()
            for (i in 0 until array.length()) {
                // getJSONObject throws JSONException when an element is not an object.
                val item = array.getJSONObject(i)
                items.add(
                    BCTokenDtoCardMenuItem(
                        item.stringOrNull("icon_url"), item.stringOrNull("url"), item.stringOrNull("title"),
                        item.stringOrNull("subtitle"), item.stringOrNull("type")
                    )
                )
            }
            return BCTokenDtoCardMenuSection(obj.getString("id"), obj.stringOrNull("display_name"), obj.stringOrNull("icon_url"), items)
        }

        @JvmStatic
        fun fromJson(json: String?): BCTokenDtoCardMenu {
            val obj = JSONObject(json ?: "{}")
            // A missing "wallet_section" gives null, and a missing "card_sections" gives a null
            // list, unlike an empty array, which gives an empty list.
            val wallet = obj.optJSONObject("wallet_section")?.let { section(it) }
            val cards = obj.optJSONArray("card_sections")?.let { array ->
                (0 until array.length()).map { section(array.getJSONObject(it)) }
            }
            return BCTokenDtoCardMenu(wallet, cards)
        }
    }
}

/** "tutorial": its pages ("pages"). */
class BCTokenDtoTutorial(val pages: List<BCTokenDtoTutorialPage>) {
    companion object {
        @JvmStatic
        fun fromJson(json: String?): BCTokenDtoTutorial {
            // A null body or missing "pages" gives an empty page list, never null.
            val array = JSONObject(json ?: "{}").optJSONArray("pages") ?: JSONArray()
            return BCTokenDtoTutorial((0 until array.length()).map {
                val page = array.getJSONObject(it)
                // Page buttons share BCTokenDtoButton's parser, so they also accept "title" for
                // the label.
                BCTokenDtoTutorialPage(
                    page.stringOrNull("image_url"), page.stringOrNull("title"), page.stringOrNull("title_color"),
                    page.stringOrNull("message"), page.stringOrNull("font_color"),
                    BCTokenDtoButton.fromJson(page.optJSONObject("primary_button")),
                    BCTokenDtoButton.fromJson(page.optJSONObject("secondary_button"))
                )
            })
        }
    }
}

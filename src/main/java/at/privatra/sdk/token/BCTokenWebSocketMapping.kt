package at.privatra.sdk.token

import org.json.JSONArray

/**
 * Cached channel events ([name, payload] pairs) in the order of their notification id
 * (payload "meta"."id"); events without an id come first.
 */
fun sortByMetaDataId(events: JSONArray): JSONArray {
    val list = (0 until events.length()).map { events.getJSONArray(it) }
    val sorted = list.sortedBy { event ->
        event.optJSONObject(1)?.optJSONObject("meta")?.optLong("id", -1L) ?: -1L
    }
    return JSONArray(sorted)
}

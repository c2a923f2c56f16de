/*
 * Holds one bank's display data and maps it to and from JSON with snake_case keys. fromJson copies
 * only the keys that are present and non-null, so any absent key leaves the field's previous value
 * in place. toJson writes all seven fields in a fixed order through BCTokenJsonUtil, and toString
 * returns that same JSON text.
 */
package at.privatra.sdk.token;


import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class BankInfo extends JsonSerializable {
    public String country;
    public String name;
    public String bic;
    public String blz;
    public String logoUrl;
    public String logoHeaderUrl;
    public String backgroundColor;

    @Override
    public final String toString() {
        return toJson();
    }

    @Override
    public final void fromJson(JSONObject jSONObject) throws JSONException {
        // A null object is ignored without error and leaves the instance unchanged.
        if (jSONObject != null) {
            // isNull is true both for a missing key and for a JSON null, so either case skips the
            // assignment instead of letting getString throw.
            if (!jSONObject.isNull("country")) {
                this.country = jSONObject.getString("country");
            }
            if (!jSONObject.isNull("name")) {
                this.name = jSONObject.getString("name");
            }
            if (!jSONObject.isNull("bic")) {
                this.bic = jSONObject.getString("bic");
            }
            if (!jSONObject.isNull("blz")) {
                this.blz = jSONObject.getString("blz");
            }
            if (!jSONObject.isNull("logo_url")) {
                this.logoUrl = jSONObject.getString("logo_url");
            }
            if (!jSONObject.isNull("logo_header_url")) {
                this.logoHeaderUrl = jSONObject.getString("logo_header_url");
            }
            if (!jSONObject.isNull("background_color")) {
                this.backgroundColor = jSONObject.getString("background_color");
            }
        }
    }

    @Override
    public final String toJson() {
        // The insertion order of this map sets the key order of the output, and null fields are
        // still put into the map, each wrapped in an entry.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        linkedHashMap.put("country", new BCTokenJsonUtil.BCJsonEntry(this.country));
        linkedHashMap.put("name", new BCTokenJsonUtil.BCJsonEntry(this.name));
        linkedHashMap.put("bic", new BCTokenJsonUtil.BCJsonEntry(this.bic));
        linkedHashMap.put("blz", new BCTokenJsonUtil.BCJsonEntry(this.blz));
        linkedHashMap.put("logo_url", new BCTokenJsonUtil.BCJsonEntry(this.logoUrl));
        linkedHashMap.put("logo_header_url", new BCTokenJsonUtil.BCJsonEntry(this.logoHeaderUrl));
        linkedHashMap.put("background_color", new BCTokenJsonUtil.BCJsonEntry(this.backgroundColor));
        return BCTokenJsonUtil.toJsonObject(linkedHashMap);
    }
}

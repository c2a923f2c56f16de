/*
 * Holds one "prisano" flag, false by default, which round-trips through JSON and is also what
 * toString returns.
 */
package at.privatra.sdk.token;


import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrisanoPreference extends JsonSerializable {
    public boolean prisanoEnabled = false;

    @Override
    public final void fromJson(JSONObject jSONObject) throws JSONException {
        // A null object, a missing key or a JSON null keeps the current value. A value that is not
        // a boolean throws JSONException.
        if (jSONObject != null && !jSONObject.isNull("prisano")) {
            this.prisanoEnabled = jSONObject.getBoolean("prisano");
        }
    }

    @Override
    public final String toString() {
        return toJson();
    }

    @Override
    public final String toJson() {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        // Appending the flag to an empty builder gives the text "true" or "false", and that text
        // becomes the entry value.
        BCTokenJsonUtil.BCJsonEntry entry = new BCTokenJsonUtil.BCJsonEntry(MessageBuilder.newBuilder("").append(this.prisanoEnabled).toString());
        linkedHashMap.put("prisano", entry);
        return BCTokenJsonUtil.toJsonObject(linkedHashMap);
    }
}

package at.privatra.sdk.token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses read their state from a JSONObject and write it back as a JSON string.
 */
public abstract class JsonSerializable {
    public abstract void fromJson(JSONObject jSONObject) throws WrappedTokenException, JSONException;

    public abstract String toJson();
}

/*
 * Base for objects that fill themselves from a JSONObject and write themselves back as JSON text.
 * The static fromJson creates an instance through the no-argument constructor, then calls that
 * instance's fromJson on the parsed text.
 */
package at.privatra.sdk.token;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonSerializable {
    public abstract void fromJson(JSONObject jSONObject) throws WrappedTokenException, JSONException;

    public abstract String toJson();

    /**
     * A new instance of the class read from the JSON object text.
     */
    public static <T extends JsonSerializable> T fromJson(Class<T> clazz, String json) throws WrappedTokenException {
        try {
            // Any failure here is wrapped in a WrappedTokenException that names the class. This
            // covers a missing or inaccessible constructor, malformed JSON, or an error thrown by
            // the subclass parser.
            T instance = clazz.getDeclaredConstructor().newInstance();
            instance.fromJson(new JSONObject(json));
            return instance;
        } catch (Exception e) {
            throw new WrappedTokenException("Failed to parse " + clazz.getSimpleName() + " from json.", e);
        }
    }
}

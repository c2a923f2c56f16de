/*
 * Base of the REST reply types; subclasses call this constructor first, then read their own keys
 * from the same JSON object.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRestResponse {
    public String status;
    public int errorCode;
    public String message;

    public BaseRestResponse(JSONObject jsonResponse) throws JSONException {
        // Keys that are absent or JSON null are skipped, so status and message stay null and
        // errorCode stays 0.
        if (!jsonResponse.isNull("status")) {
            status = jsonResponse.getString("status");
        }
        if (!jsonResponse.isNull("error_code")) {
            errorCode = jsonResponse.getInt("error_code");
        }
        if (!jsonResponse.isNull("msg")) {
            message = jsonResponse.getString("msg");
        }

    }
}

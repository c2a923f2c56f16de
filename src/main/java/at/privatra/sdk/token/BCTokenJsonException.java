package at.privatra.sdk.token;

import org.json.JSONException;

/**
 * JSON that cannot be mapped to the SDK's models.
 */
public class BCTokenJsonException extends JSONException {

    public BCTokenJsonException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}

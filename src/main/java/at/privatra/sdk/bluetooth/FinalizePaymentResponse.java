/*
 * Reply of the payment-finalizing calls: beyond the common status fields it holds the new session
 * id and a Base64 payload that FinalizePaymentTask decodes and forwards.
 */
package at.privatra.sdk.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

public final class FinalizePaymentResponse extends BaseRestResponse {

    public String sessionUuid;
    public String payload;

    public FinalizePaymentResponse(JSONObject jsonResponse) throws JSONException {
        super(jsonResponse);

        if (!jsonResponse.isNull("session_uuid")) {
            sessionUuid = jsonResponse.getString("session_uuid");

        }
        if (!jsonResponse.isNull("payload")) {
            payload = jsonResponse.getString("payload");
        }
    }
}

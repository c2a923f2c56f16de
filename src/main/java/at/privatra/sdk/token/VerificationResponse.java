package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class VerificationResponse extends BCTokenResponseDto {
    public String reference = null;
    public String cert = null;

    /**
     * i selects the body layout. With 1, "reference" and "id" are read; with anything else,
     * "cert_uuid" and "cert" are read. JSON null or absent keys leave the fields null.
     */
    public VerificationResponse(BCRestResponse bCRestResponse, int i) throws JSONException {
        super(bCRestResponse);
        if (i == 1) {
            // A null body is skipped, and both fields stay null.
            if (bCRestResponse.getResponseBody() != null) {
                JSONObject jSONObject = new JSONObject(bCRestResponse.getResponseBody());
                if (!jSONObject.isNull("reference")) {
                    this.reference = jSONObject.getString("reference");
                }
                if (!jSONObject.isNull("id")) {
                    this.cert = jSONObject.getString("id");
                }
            }
        } else if (bCRestResponse.getResponseBody() != null) {
            JSONObject jSONObject2 = new JSONObject(bCRestResponse.getResponseBody());
            if (!jSONObject2.isNull("cert_uuid")) {
                // In this layout reference holds the certificate UUID, not a "reference" key.
                this.reference = jSONObject2.getString("cert_uuid");
            }
            if (!jSONObject2.isNull("sdk_host_verification")) {
                jSONObject2.getString("sdk_host_verification");
            }
            if (!jSONObject2.isNull("cert")) {
                this.cert = jSONObject2.getString("cert");
            }
        }
    }
}

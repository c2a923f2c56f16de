package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class VerificationResponse extends BCTokenResponseDto {
    public String reference = null;
    public String cert = null;

    /**
     * The layout argument selects the body layout. With 1, "reference" and "id" are read; with
     * anything else, "cert_uuid" and "cert" are read. JSON null or absent keys leave the fields null.
     */
    public VerificationResponse(BCRestResponse response, int layout) throws JSONException {
        super(response);
        if (layout == 1) {
            // A null body is skipped, and both fields stay null.
            if (response.getResponseBody() != null) {
                JSONObject body = new JSONObject(response.getResponseBody());
                if (!body.isNull("reference")) {
                    this.reference = body.getString("reference");
                }
                if (!body.isNull("id")) {
                    this.cert = body.getString("id");
                }
            }
        } else if (response.getResponseBody() != null) {
            JSONObject body = new JSONObject(response.getResponseBody());
            if (!body.isNull("cert_uuid")) {
                // In this layout reference holds the certificate UUID, not a "reference" key.
                this.reference = body.getString("cert_uuid");
            }
            if (!body.isNull("sdk_host_verification")) {
                body.getString("sdk_host_verification");
            }
            if (!body.isNull("cert")) {
                this.cert = body.getString("cert");
            }
        }
    }
}

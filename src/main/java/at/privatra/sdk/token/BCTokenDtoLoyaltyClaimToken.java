/*
 * Parses a response body into the loyalty claim token, while the base class keeps the response
 * itself.
 */
package at.privatra.sdk.token;

import org.json.JSONException;
import org.json.JSONObject;

import at.privatra.sdk.core.network.BCRestResponse;

/**
 * "wallet/loyalty_claim": the claim token ("token").
 */
public final class BCTokenDtoLoyaltyClaimToken extends BCTokenResponseDto {

    public final String loyaltyClaimToken;

    public BCTokenDtoLoyaltyClaimToken(BCRestResponse response) throws JSONException {
        super(response);
        // Throws JSONException unless the body is a JSON object.
        JSONObject json = new JSONObject(response.getResponseBody());
        // A missing key and JSON null both give null.
        this.loyaltyClaimToken = json.isNull("token") ? null : json.getString("token");
    }

    public String getLoyaltyClaimToken() {
        return loyaltyClaimToken;
    }
}

/*
 * Parses a response body into the card request token, while the base class keeps the response
 * itself.
 */
package at.privatra.sdk.token;

import org.json.JSONException;
import org.json.JSONObject;

import at.privatra.sdk.core.network.BCRestResponse;

/**
 * "card-requests": the token of the new card request ("token").
 */
public final class BCTokenDtoCardRequestToken extends BCTokenResponseDto {

    public final String cardRequestToken;

    public BCTokenDtoCardRequestToken(BCRestResponse response) throws JSONException {
        super(response);
        // Throws JSONException unless the body is a JSON object.
        JSONObject json = new JSONObject(response.getResponseBody());
        // A missing key and JSON null both give null.
        this.cardRequestToken = json.isNull("token") ? null : json.getString("token");
    }

    public String getCardRequestToken() {
        return cardRequestToken;
    }
}

package at.privatra.sdk.token;

import com.google.android.gms.internal.measurement.g5_2;

import org.json.JSONException;
import org.json.JSONObject;

import at.privatra.sdk.core.network.BCRestResponse;

/**
 * "card-requests": the token of the new card request ("token").
 */
public final class BCTokenDtoCardRequestToken extends g5_2 {

    public final String cardRequestToken;

    public BCTokenDtoCardRequestToken(BCRestResponse response) throws JSONException {
        super(response);
        JSONObject json = new JSONObject(response.getResponseBody());
        this.cardRequestToken = json.isNull("token") ? null : json.getString("token");
    }

    public String getCardRequestToken() {
        return cardRequestToken;
    }
}

/*
 * Response holder whose primary and secondary strings start as null. The constructor only passes
 * the response to the base class and sets neither string.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;

public final class TokenPairResponse extends BCTokenResponseDto {
    public String primary = null;
    public String secondary = null;

    public TokenPairResponse(BCRestResponse bCRestResponse) throws JSONException {
        super(bCRestResponse);
    }
}

package at.privatra.sdk.token;

import org.json.JSONException;

import at.privatra.sdk.core.network.BCRestResponse;

/**
 * Base of the token SDK's response DTOs: keeps the response they were read from.
 */
public abstract class BCTokenResponseDto {

    public final BCRestResponse response;

    public BCTokenResponseDto(BCRestResponse response) throws JSONException {
        this.response = response;
    }
}

package com.google.android.gms.internal.measurement;

import org.json.JSONException;

import at.privatra.sdk.core.network.BCRestResponse;

/**
 * Base of the token SDK's response DTOs: keeps the response they were read from.
 */
public abstract class g5_2 {

    public final BCRestResponse response;

    public g5_2(BCRestResponse response) throws JSONException {
        this.response = response;
    }
}

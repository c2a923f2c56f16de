package at.privatra.sdk.token;

import android.content.Context;

/**
 * An alternative domain of the servers; its base endpoint replaces the environment's.
 */
public enum BCDomain {
    BCN;

    public String getBaseEndpoint(Context context, BCTokenManager.Environment environment) {
        return context.getString(R.string.privatra_sdk_token_base_endpoint_bcn);
    }
}

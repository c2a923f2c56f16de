/*
 * Asks the server, using the session JWT, for an onboarding URL, passing the given callback URL.
 * The background step sends a GET on "onboarding" with callback_url as a parameter and reads the
 * "url" field of the JSON body. The callback gets that string, or null when the body or field is
 * missing, and gets an error notice on failure.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class OnboardingUrlTask extends BCBackgroundTask<Void, Void, String> {
    public final TokenManagerCore owner;
    public final BCTokenManager.BCTokenResultCallback callback;
    public final String callbackUrl;

    public OnboardingUrlTask(TokenManagerCore owner, String callbackUrl, BCTokenManager.BCTokenResultCallback callback) {
        this.owner = owner;
        this.callbackUrl = callbackUrl;
        this.callback = callback;
    }

    @Override
    public final String handleBackground(Void... params) throws BCRestHttpRequestException, BCTokenSDKLockedException, JSONException {
        final TokenHttpClient requestHelper = owner.httpClient;
        final TokenSession session = owner.session;

        final String jsonWebToken = session.getJwtToken();

        boolean useTlsPin = requestHelper.isHeaderSignatureEnabled();
        requestHelper.applyRootUrl(requestHelper.resolveHost(useTlsPin));

        final LinkedHashMap<String, Object> params1 = new LinkedHashMap<>();
        params1.put("callback_url", callbackUrl);

        BCRestRequestMethod method = BCRestRequestMethod.GET;
        // For the header signature, the path includes the query string built from the parameters
        // and no body is passed, while the request itself carries the parameters.
        BCRestRequest request = new BCRestRequest("onboarding", method,
                requestHelper.buildHeaders(useTlsPin, jsonWebToken, method.name(), MessageBuilder.newBuilder("onboarding").append(TokenHttpClient.buildQuery(params1)).toString(), null),
                params1, requestHelper.certificateSpec);

        final BCRestResponse response = requestHelper.restTemplate.requestSecureSync(request);
        TokenHttpClient.checkResponse(response);
        // An X-JWT header or a "jwt" body field is read when present, but the returned value
        // depends only on the "url" field.
        final List<String> jwtHeaderList = response.getResponseHeaderEntry("X-JWT");

        String responseUrl = null;
        if (jwtHeaderList != null) {
            final String newRefreshedJwtToken = jwtHeaderList.get(0);
        } else if (response.getResponseBody() != null) {
            final JSONObject jsonBody = new JSONObject(response.getResponseBody());

            if (!jsonBody.isNull("jwt")) {
                final String newRefreshedJwtToken = jsonBody.getString("jwt");
            }
        }

        // The body is parsed again here because the earlier parse only happens when no X-JWT
        // header came back.
        if (response.getResponseBody() != null) {
            final JSONObject jsonBody = new JSONObject(response.getResponseBody());

            // isNull is true for a missing key as well as a JSON null, so either case leaves
            // responseUrl null.
            if (!jsonBody.isNull("url")) {
                responseUrl = jsonBody.getString("url");
            }

            if (!jsonBody.isNull("target")) {
                final String target = jsonBody.getString("target");
            }
        }

        return responseUrl;
    }

    @Override
    public final void handleError(Exception error) {
        BCLog.e("BCTokenManager", error.getMessage());

        // With a null callback, the error is only logged.
        if (callback != null) {
            TokenErrorHandler.notifyError(callback);
        }
    }

    @Override
    public final void handleResult(String responseUrl) {
        if (callback != null) {
            callback.onResult(responseUrl);
        }
    }
}

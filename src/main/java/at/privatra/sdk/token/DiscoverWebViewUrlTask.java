/*
 * Fetches the web-view discover URL from the server in the background and passes it to an optional
 * callback. handleBackground sends a signed GET to vas_webview/discover and lets
 * TokenHttpClient.checkResponse inspect the response. It then parses the body into
 * BCTokenDtoWebViewUrl and returns only that DTO's URL. Any failure, including a locked session,
 * is logged and reported through the generic error handler.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;

public final class DiscoverWebViewUrlTask extends BCBackgroundTask<Void, Void, String> {

    public final TokenManagerCore components;
    public final BCTokenManager.BCTokenResultCallback<String> callback;

    public DiscoverWebViewUrlTask(TokenManagerCore components, BCTokenManager.BCTokenResultCallback<String> callback) {
        this.components = components;
        this.callback = callback;
    }

    // GET /vas_webview/discover

    @Override
    public final String handleBackground(Void... voids) throws BCRestHttpRequestException, BCTokenSDKLockedException, JSONException {
        TokenHttpClient httpClient = components.httpClient;
        // Reading the JWT needs an unlocked session; otherwise BCTokenSDKLockedException ends the
        // task before the request is sent.
        String token = components.session.getJwtToken();

        boolean useHeaderSignature = httpClient.isHeaderSignatureEnabled();

        // request discover url with header signature, rest template, ...
        httpClient.applyRootUrl(httpClient.resolveHost(useHeaderSignature));
        // The relative path given here and the one passed to buildHeaders for the signature are
        // the same literal, and both must change together.
        BCRestRequest request = new BCRestRequest(
                "vas_webview/discover",
                BCRestRequestMethod.GET,
                httpClient.buildHeaders(useHeaderSignature, token, BCRestRequestMethod.GET.name(), "vas_webview/discover", null),
                null,
                httpClient.certificateSpec
        );
        BCRestResponse response = httpClient.restTemplate.requestSecureSync(request);

        // check if any error is returned
        TokenHttpClient.checkResponse(response);

        // create dto and return
        return BCTokenDtoWebViewUrl.Companion.fromJson(response.getResponseBody()).getUrl();
    }

    @Override
    public final void handleResult(String result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    public final void handleError(Exception exception) {
        BCLog.e("BCTokenManager", exception.getMessage());
        // No error type gets special treatment here, unlike the 404 mapping in card deletion.
        if (callback != null) {
            TokenErrorHandler.notifyError(callback);
        }
    }
}

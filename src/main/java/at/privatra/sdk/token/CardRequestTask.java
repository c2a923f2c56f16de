/*
 * Background task that POSTs to card-requests and returns the card request token parsed from the
 * response. handleBackground sends the request synchronously and throws when the status is
 * rejected. handleResult passes the token to the optional callback, and handleError notifies it.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;

public final class CardRequestTask extends BCBackgroundTask<Void, Void, String> {
    public final BCTokenManager.BCTokenResultCallback callback;
    public final TokenManagerCore owner;

    public CardRequestTask(TokenManagerCore owner, BCTokenManager.BCTokenResultCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final String handleBackground(Void[] voidArr) throws BCRestHttpRequestException, BCTokenSDKLockedException, JSONException {
        TokenManagerCore tokenManagerCore = this.owner;
        TokenHttpClient httpClient = tokenManagerCore.httpClient;
        String jwtToken = tokenManagerCore.session.getJwtToken();
        // The signature flag is read once and used for both the host and the headers, so the
        // request goes to the same host that the signature names.
        boolean isHeaderSignatureEnabled = httpClient.isHeaderSignatureEnabled();
        httpClient.applyRootUrl(httpClient.resolveHost(isHeaderSignatureEnabled));
        BCRestRequestMethod method = BCRestRequestMethod.POST;
        // The path given to buildHeaders must equal the request path, because a signed request
        // signs "/v1/" plus this path. With no body, the digest is taken over the empty string.
        BCRestRequest request = new BCRestRequest("card-requests", method,
                httpClient.buildHeaders(isHeaderSignatureEnabled, jwtToken, method.name(), "card-requests", null),
                null, httpClient.certificateSpec);
        BCRestResponse response = httpClient.restTemplate.requestSecureSync(request);
        // Any status other than 200 or 201 throws here, before the body is parsed.
        TokenHttpClient.checkResponse(response);
        return new BCTokenDtoCardRequestToken(response).getCardRequestToken();
    }

    /**
     * Only the exception message is logged. The callback is notified through TokenErrorHandler,
     * and a null callback is skipped.
     */
    @Override
    public final void handleError(Exception exc) {
        BCLog.e("BCTokenManager", exc.getMessage());
        BCTokenManager.BCTokenResultCallback bCTokenResultCallback = this.callback;
        if (bCTokenResultCallback != null) {
            TokenErrorHandler.notifyError(bCTokenResultCallback);
        }
    }

    @Override
    public final void handleResult(String cardRequestToken) {
        BCTokenManager.BCTokenResultCallback bCTokenResultCallback = this.callback;
        if (bCTokenResultCallback != null) {
            bCTokenResultCallback.onResult(cardRequestToken);
        }
    }
}

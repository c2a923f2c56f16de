/*
 * Fetches a loyalty claim token from the wallet service with a POST to "wallet/loyalty_claim" and
 * hands the token string to the callback. handleBackground does the network work, handleError logs
 * and reports the failure, and handleResult passes the String on. It reads the HTTP client and JWT
 * from the wallet session that it was given.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;

public final class LoyaltyClaimTask extends BCBackgroundTask {
    public final TokenManagerCore walletSession;
    public final BCTokenManager.BCTokenResultCallback callback;

    public LoyaltyClaimTask(TokenManagerCore walletSession, BCTokenManager.BCTokenResultCallback callback) {
        this.walletSession = walletSession;
        this.callback = callback;
    }

    @Override
    public final Object handleBackground(Object[] argsObj) throws BCRestHttpRequestException, BCTokenSDKLockedException, JSONException {
        TokenHttpClient client = walletSession.httpClient;
        String token = walletSession.session.getJwtToken();
        // The header-signature flag is read once so the host choice and the header signing agree
        // for this request.
        boolean useClientCertificate = client.isHeaderSignatureEnabled();
        // The root URL is set on the shared client before the request is built and sent.
        client.applyRootUrl(client.resolveHost(useClientCertificate));
        BCRestRequestMethod method = BCRestRequestMethod.POST;
        BCRestRequest request = new BCRestRequest("wallet/loyalty_claim", method,
                client.buildHeaders(useClientCertificate, token, method.name(), "wallet/loyalty_claim", null),
                null, client.certificateSpec);
        BCRestResponse response = client.restTemplate.requestSecureSync(request);
        // The response is checked before its body is read into the DTO.
        TokenHttpClient.checkResponse(response);
        BCTokenDtoLoyaltyClaimToken dto = new BCTokenDtoLoyaltyClaimToken(response);
        return dto.getLoyaltyClaimToken();
    }

    @Override
    public final void handleError(Exception exception) {
        BCLog.e("BCTokenManager", exception.getMessage());

        // With no callback, a failure is only logged.
        if (callback != null)
            TokenErrorHandler.notifyError(callback);
    }

    @Override
    public final void handleResult(Object result) {
        // The cast matches the String that handleBackground returns.
        if (callback != null)
            callback.onResult((String) result);
    }
}

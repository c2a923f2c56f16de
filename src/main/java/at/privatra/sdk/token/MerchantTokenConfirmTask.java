/*
 * Confirms a merchant token with the token service on a background thread, then reports to an
 * optional callback. The int type is turned into a state name, lowercased, and sent with the
 * token. They go in a signed POST to merchant_tokens/confirm through the manager's shared HTTP
 * client.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;

import java.util.LinkedHashMap;

public final class MerchantTokenConfirmTask extends BCBackgroundTask<Void, Void, Boolean> {
    public final TokenManagerCore manager;
    public final MerchantTokenRequest merchantToken;
    public final int type;
    public final BCTokenManager.BCTokenResultCallback callback;

    public MerchantTokenConfirmTask(TokenManagerCore manager, MerchantTokenRequest merchantToken, int type,
                             BCTokenManager.BCTokenResultCallback callback) {
        this.manager = manager;
        this.merchantToken = merchantToken;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public Boolean handleBackground(Void... params) throws BCRestHttpRequestException, BCTokenSDKLockedException {
        TokenHttpClient requestHelper = manager.httpClient;
        String jwtToken = manager.session.getJwtToken();
        String token = merchantToken.token;
        // ConfirmationStateNames maps the int type to a name, which is lowercased before it goes
        // into the body.
        String state = ConfirmationStateNames.confirmationStateName(type);
        boolean signatureEnabled = requestHelper.isHeaderSignatureEnabled();
        // The root URL must be set on the shared client before the request is built, because the
        // host depends on the signing flag.
        requestHelper.applyRootUrl(requestHelper.resolveHost(signatureEnabled));
        // Insertion order puts merchant_token before state, and the same map feeds both the header
        // builder and the request body.
        LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        body.put("merchant_token", token);
        body.put("state", state.toLowerCase());
        BCRestRequestMethod method = BCRestRequestMethod.POST;
        BCRestRequest restRequest = new BCRestRequest("merchant_tokens/confirm", method,
                requestHelper.buildHeaders(signatureEnabled, jwtToken, method.name(), "merchant_tokens/confirm", body),
                body, requestHelper.certificateSpec);
        // The return value is ignored, so a rejected response can only stop the task by throwing;
        // otherwise TRUE is returned.
        TokenHttpClient.checkResponse(requestHelper.restTemplate.requestSecureSync(restRequest));
        return Boolean.TRUE;
    }

    @Override
    public void handleError(Exception e) {
        // The message is logged, and the callback is told of failure through TokenErrorHandler
        // rather than given the exception.
        BCLog.e("BCTokenManager", e.getMessage());
        if (callback != null) {
            TokenErrorHandler.notifyError(callback);
        }
    }

    @Override
    public void handleResult(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}

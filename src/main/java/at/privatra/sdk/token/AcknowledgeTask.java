/*
 * Sends an acknowledgement for a payment notification to the token service on a background thread
 * and reports the outcome to an optional callback. handleBackground builds a signed POST through
 * the manager's shared HTTP client. handleResult forwards the result to the callback, and
 * handleError logs the message and reports failure to it.
 */
package at.privatra.sdk.token;

import android.text.TextUtils;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;

import java.util.LinkedHashMap;

public final class AcknowledgeTask extends BCBackgroundTask<Void, Void, Boolean> {
    public final TokenManagerCore manager;
    public final PaymentNotification ackData;
    public final BCTokenManager.BCTokenResultCallback callback;
    public final BCAcknowledgeType type;

    public AcknowledgeTask(TokenManagerCore manager, PaymentNotification ackData, BCAcknowledgeType type,
                    BCTokenManager.BCTokenResultCallback callback) {
        this.manager = manager;
        this.ackData = ackData;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public Boolean handleBackground(Void... params) throws BCRestHttpRequestException, BCTokenSDKLockedException {
        // With an empty or null tokenId no request is sent, yet the task still returns TRUE, so
        // the callback sees success.
        if (!TextUtils.isEmpty(this.ackData.tokenId)) {
            TokenHttpClient requestHelper = manager.httpClient;
            String jwtToken = manager.session.getJwtToken();
            String tokenId = this.ackData.tokenId;
            boolean signatureEnabled = requestHelper.isHeaderSignatureEnabled();
            // The root URL is set on the shared client before the request is built, because the
            // host chosen depends on whether header signing is on.
            requestHelper.applyRootUrl(requestHelper.resolveHost(signatureEnabled));
            // The LinkedHashMap keeps a fixed key order, and the same map is passed to both the
            // header builder and the request body.
            LinkedHashMap<String, Object> body = new LinkedHashMap<>();
            body.put("ack", type.getValue());
            BCRestRequestMethod method = BCRestRequestMethod.POST;
            // The same path string is given to the request and to buildHeaders, so the signed
            // headers describe exactly the path being called.
            BCRestRequest restRequest = new BCRestRequest(PathBuilder.buildPath("", tokenId), method,
                    requestHelper.buildHeaders(signatureEnabled, jwtToken, method.name(), PathBuilder.buildPath("", tokenId), body),
                    body, requestHelper.certificateSpec);
            // The return value of checkResponse is ignored, so it can only stop the task by
            // throwing; otherwise TRUE is returned.
            TokenHttpClient.checkResponse(requestHelper.restTemplate.requestSecureSync(restRequest));
        }
        return Boolean.TRUE;
    }

    @Override
    public void handleError(Exception e) {
        // The callback receives failure through TokenErrorHandler, not the exception itself, so
        // only the log keeps the message.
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

/*
 * Posts a scanned QR code together with a token to the service's qr_code endpoint in the
 * background. The checked response is wrapped in a BCTokenQRCodeResponse and handed to the
 * optional callback. When an app id is given, it is sent as an extra header. Failures are logged
 * and reported through TokenErrorHandler.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import java.util.LinkedHashMap;

import org.json.JSONException;

public final class QrCodeTask extends BCBackgroundTask<Void, Void, BCTokenQRCodeResponse> {

    public final TokenManagerCore manager;
    public final BCTokenManager.BCTokenResultCallback callback;
    public final String qrCode;
    public final String token;
    /**
     * This is optional; a null value leaves out the x-mini-app-id header.
     */
    public final String appId;

    public QrCodeTask(TokenManagerCore manager, String qrCode, String token, String appId,
               BCTokenManager.BCTokenResultCallback callback) {
        this.manager = manager;
        this.qrCode = qrCode;
        this.token = token;
        this.appId = appId;
        this.callback = callback;
    }

    @Override
    public BCTokenQRCodeResponse handleBackground(Void... params) throws BCRestHttpRequestException, BCTokenSDKLockedException, JSONException {
        TokenHttpClient requestHelper = manager.httpClient;
        String jwtToken = manager.session.getJwtToken();
        boolean signatureEnabled = requestHelper.isHeaderSignatureEnabled();
        // The root URL is set on the shared client first, because the host depends on whether
        // signing is enabled.
        requestHelper.applyRootUrl(requestHelper.resolveHost(signatureEnabled));
        LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        body.put("qr_code", qrCode);
        body.put("token", token);
        BCRestRequestMethod method = BCRestRequestMethod.POST;
        // The headers are built from the method, path and body before the app id header is added.
        // That header is therefore not among what buildHeaders received.
        LinkedHashMap headers = requestHelper.buildHeaders(signatureEnabled, jwtToken, method.name(), "qr_code", body);
        if (appId != null) {
            headers.put("x-mini-app-id", appId);
        }
        BCRestRequest restRequest = new BCRestRequest("qr_code", method, headers, body, requestHelper.certificateSpec);
        // The response is kept in a variable because it is both checked and then wrapped.
        BCRestResponse response = requestHelper.restTemplate.requestSecureSync(restRequest);
        TokenHttpClient.checkResponse(response);

        // Wrapping only happens after checkResponse has returned without throwing.
        return new BCTokenQRCodeResponse(response);
    }

    @Override
    public void handleError(Exception e) {
        // The message is logged, and the callback only learns of failure through
        // TokenErrorHandler.
        BCLog.e("BCTokenManager", e.getMessage());
        if (callback != null) {
            TokenErrorHandler.notifyError(callback);
        }
    }

    @Override
    public void handleResult(BCTokenQRCodeResponse result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}

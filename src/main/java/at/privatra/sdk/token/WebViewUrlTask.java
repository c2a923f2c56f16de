/*
 * Requests the URL for the "vas_webview/timeline" path off the main thread and hands it to a
 * result callback. The request carries the session's JWT. The client's header signature flag picks
 * both the root URL and the header set.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;

public final class WebViewUrlTask extends BCBackgroundTask<Void, Void, String> {
    public final BCTokenManager.BCTokenResultCallback callback;
    public final TokenManagerCore manager;

    public WebViewUrlTask(TokenManagerCore tokenManagerCore, BCTokenManager.BCTokenResultCallback bCTokenResultCallback) {
        this.manager = tokenManagerCore;
        this.callback = bCTokenResultCallback;
    }

    @Override
    public final String handleBackground(Void... voidArr) throws BCRestHttpRequestException, BCTokenSDKLockedException, JSONException {
        TokenManagerCore tokenManagerCore = this.manager;
        TokenHttpClient httpClient = tokenManagerCore.httpClient;
        String jwtToken = tokenManagerCore.session.getJwtToken();
        boolean isHeaderSignatureEnabled = httpClient.isHeaderSignatureEnabled();
        // The flag is read once and used for both the root URL and the headers, so the two always
        // follow the same setting.
        httpClient.applyRootUrl(httpClient.resolveHost(isHeaderSignatureEnabled));
        // The path string is passed twice, as the request path and to buildHeaders, along with GET
        // and no body.
        BCRestResponse requestSecureSync = httpClient.restTemplate.requestSecureSync(new BCRestRequest("vas_webview/timeline", BCRestRequestMethod.GET, httpClient.buildHeaders(isHeaderSignatureEnabled, jwtToken, BCRestRequestMethod.GET.name(), "vas_webview/timeline", null), null, httpClient.certificateSpec));
        // The body is parsed only after checkResponse returns. An exception from the request, the
        // check or the parse leaves handleBackground.
        TokenHttpClient.checkResponse(requestSecureSync);
        return BCTokenDtoWebViewUrl.Companion.fromJson(requestSecureSync.getResponseBody()).getUrl();
    }

    @Override
    public final void handleError(Exception exc) {
        // Every failure goes to the callback through TokenErrorHandler. The exception is only
        // logged, not passed on.
        BCLog.e("BCTokenManager", exc.getMessage());
        BCTokenManager.BCTokenResultCallback bCTokenResultCallback = this.callback;
        if (bCTokenResultCallback != null) {
            TokenErrorHandler.notifyError(bCTokenResultCallback);
        }
    }

    @Override
    public final void handleResult(String str) {
        // The URL is passed on as it is. Nothing happens when no callback was given.
        BCTokenManager.BCTokenResultCallback bCTokenResultCallback = this.callback;
        if (bCTokenResultCallback != null) {
            bCTokenResultCallback.onResult(str);
        }
    }
}

/*
 * Fetches the current payment-success web view URL from the server and hands it to a String
 * callback. handleBackground sends an authenticated GET to vas_webview/payment_success/current,
 * checks the response and returns the url of the parsed BCTokenDtoWebViewUrl. handleResult passes
 * that string on; handleError logs the message and reports a generic error through
 * TokenErrorHandler. Both do nothing when the callback is null.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;

public final class PaymentSuccessUrlTask extends BCBackgroundTask {

  public final BCTokenManager.BCTokenResultCallback<String> callback;

  public final TokenManagerCore tokenManager;

  public PaymentSuccessUrlTask(
      final TokenManagerCore tokenManager,
      final BCTokenManager.BCTokenResultCallback<String> callback) {
    this.tokenManager = tokenManager;
    this.callback = callback;
  }

  @Override
  public final Object handleBackground(final Object[] params)
      throws BCRestHttpRequestException, BCTokenSDKLockedException, JSONException {
    final TokenHttpClient apiClient = tokenManager.httpClient;
    // The session's JWT is passed to buildHeaders as the access token.
    final String accessToken = tokenManager.session.getJwtToken();
    final boolean fallback = apiClient.isHeaderSignatureEnabled();
    // The same fallback flag picks the base URL and goes into the headers, so both come from one
    // isHeaderSignatureEnabled call.
    apiClient.applyRootUrl(apiClient.resolveHost(fallback));
    final BCRestRequestMethod method = BCRestRequestMethod.GET;
    // The same path literal is used for the request and for buildHeaders, so the two always match.
    final BCRestRequest request = new BCRestRequest("vas_webview/payment_success/current", method,
        apiClient.buildHeaders(fallback, accessToken, method.name(), "vas_webview/payment_success/current", null),
        null, apiClient.certificateSpec);
    final BCRestResponse response = apiClient.restTemplate.requestSecureSync(request);
    TokenHttpClient.checkResponse(response);
    return BCTokenDtoWebViewUrl.Companion.fromJson(response.getResponseBody()).getUrl();
  }

  @Override
  public final void handleError(final Exception e) {
    BCLog.e("BCTokenManager", e.getMessage());
    if (callback != null) TokenErrorHandler.notifyError(callback);
  }

  @Override
  public final void handleResult(final Object result) {
    final String s = (String) result;
    if (callback != null) {
      callback.onResult(s);
    }
  }
}

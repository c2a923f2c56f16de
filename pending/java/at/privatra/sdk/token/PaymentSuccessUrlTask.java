package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;

/**
 * Fetches the current payment-success web view URL and hands it to the callback as a string.
 */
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
    final TokenApiClient apiClient = tokenManager.sdkConfig;
    final String accessToken = tokenManager.session.getAccessToken();
    final boolean fallback = apiClient.useFallbackEndpoint();
    // The same fallback flag picks the base URL and goes into the headers, so both come from one
    // useFallbackEndpoint call.
    apiClient.setBaseUrl(apiClient.resolveBaseUrl(fallback));
    final BCRestRequestMethod method = BCRestRequestMethod.GET;
    // The path is given twice, as request path and as header input; both must change together.
    final BCRestRequest request = new BCRestRequest("vas_webview/payment_success/current", method,
        apiClient.buildHeaders(fallback, accessToken, method.name(), "vas_webview/payment_success/current", null),
        null, apiClient.certificateSpec);
    final BCRestResponse response = apiClient.restClient.requestSecureSync(request);
    TokenApiClient.checkResponse(response);
    return BCTokenDtoWebViewUrl.Companion.fromJson(response.getResponseBody()).getUrl();
  }

  @Override
  public final void handleError(final Exception e) {
    BCLog.e("BCTokenManager", e.getMessage());
    // Every failure, HTTP or parsing, is reported as the generic error.
    if (callback != null) TokenErrorHandler.notifyGenericError(callback);
  }

  @Override
  public final void handleResult(final Object result) {
    final String s = (String) result;
    if (callback != null) {
      callback.onResult(s);
    }
  }
}

/*
 * Loads the tutorial content from the server and delivers it as a BCTutorial. handleBackground
 * sends an authenticated GET to the tutorial path, checks the response, parses the body into
 * BCTokenDtoTutorial and converts it with toBCTutorial. handleResult hands that object to the
 * callback, while handleError logs the message and reports a generic error through
 * TokenErrorHandler. Both skip a null callback.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;

public final class TutorialFetchTask extends BCBackgroundTask {
  public final BCTokenManager.BCTokenResultCallback<BCTutorial> callback;

  public final TokenManagerCore tokenManager;

  public TutorialFetchTask(final TokenManagerCore tokenManager, final BCTokenManager.BCTokenResultCallback<BCTutorial> callback) {
    this.tokenManager = tokenManager;
    this.callback = callback;
  }

  @Override
  public final Object handleBackground(final Object[] params)
      throws BCRestHttpRequestException, BCTokenSDKLockedException, JSONException {
    final TokenHttpClient apiClient = tokenManager.httpClient;
    final String accessToken = tokenManager.session.getJwtToken();
    final boolean fallback = apiClient.isHeaderSignatureEnabled();
    // The same fallback flag picks the base URL and goes into the headers, so both come from one
    // isHeaderSignatureEnabled call.
    apiClient.applyRootUrl(apiClient.resolveHost(fallback));
    final BCRestRequestMethod method = BCRestRequestMethod.GET;
    // The request path and the path given to buildHeaders are the same literal, tutorial.
    final BCRestRequest request = new BCRestRequest("tutorial", method,
        apiClient.buildHeaders(fallback, accessToken, method.name(), "tutorial", null), null,
        apiClient.certificateSpec);
    final BCRestResponse response = apiClient.restTemplate.requestSecureSync(request);
    TokenHttpClient.checkResponse(response);
    final BCTokenDtoTutorial tutorialDto =
        BCTokenDtoTutorial.Companion.fromJson(response.getResponseBody());
    // The DTO is converted so that handleResult receives a BCTutorial, the type it casts to.
    return BCTokenRestMappingKt.toBCTutorial(tutorialDto);
  }

  @Override
  public final void handleError(final Exception e) {
    BCLog.e("BCTokenManager", e.getMessage());
    if (callback != null)
      TokenErrorHandler.notifyError(callback);
  }

  @Override
  public final void handleResult(final Object result) {
    final BCTutorial bcTutorial = (BCTutorial) result;
    if (callback != null) {
      callback.onResult(bcTutorial);
    }
  }
}

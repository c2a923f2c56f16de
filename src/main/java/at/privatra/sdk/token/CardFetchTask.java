/*
 * Fetches one card from the server by its local id and merges it into the locally stored cards.
 * handleBackground maps the local id to the server id through the session's card store, sends an
 * authenticated GET to cards/<serverId>, parses the reply into a TokenCardDto and writes the whole
 * merged card map back to storage. handleResult passes the resulting BCCard to the callback, and
 * handleError turns an HTTP 404 into BCTokenNoCardException and any other failure into the generic
 * error path. Both skip the callback when it is null.
 */
package at.privatra.sdk.token;

import store.CardStore;
import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestCertificateSpec;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public final class CardFetchTask extends BCBackgroundTask {
  /**
   * Local card id; handleBackground translates it to the server id for the request and uses it
   * again to read the stored card back.
   */
  public final String cardId;

  public final TokenManagerCore tokenManager;

  public final BCTokenManager.BCTokenResultCallback<BCCard> callback;

  public CardFetchTask(
      final TokenManagerCore tokenManager,
      final String cardId,
      final BCTokenManager.BCTokenResultCallback<BCCard> callback) {
    this.tokenManager = tokenManager;
    this.cardId = cardId;
    this.callback = callback;
  }

  @Override
  public final Object handleBackground(final Object[] params)
      throws BCRestHttpRequestException, BCTokenSDKLockedException, WrappedTokenException, JSONException {
    final TokenHttpClient apiClient = tokenManager.httpClient;
    final String accessToken = tokenManager.session.getJwtToken();
    final CardStore cardStore = tokenManager.session.cardStore;
    // The request path uses the server-side id, not cardId.
    final String serverCardId = cardStore.getServerCardId(cardId);
    final boolean fallback = apiClient.isHeaderSignatureEnabled();
    // The same fallback flag picks the base URL and goes into the headers, so both come from this
    // one isHeaderSignatureEnabled call.
    apiClient.applyRootUrl(apiClient.resolveHost(fallback));
    final String path = PathBuilder.buildPath("cards/", serverCardId);
    final BCRestRequestMethod method = BCRestRequestMethod.GET;
    final LinkedHashMap headers =
        apiClient.buildHeaders(fallback, accessToken, method.name(), PathBuilder.buildPath("cards/", serverCardId), null);
    final BCRestRequestCertificateSpec certificateSpec = apiClient.certificateSpec;
    final BCRestRequest request = new BCRestRequest(path, method, headers, null, certificateSpec);
    final BCRestResponse response = apiClient.restTemplate.requestSecureSync(request);
    // A failed response is rejected here, before its body is parsed as JSON.
    TokenHttpClient.checkResponse(response);
    final JSONObject json = new JSONObject(response.getResponseBody());
    final TokenCardDto cardDto = new TokenCardDto();
    cardDto.fromJson(json);

    // merge the fetched card into the stored cards and persist them
    final CardStore store = tokenManager.session.cardStore;
    store.ensureUnlocked();
    store.loadCards();
    // An existing entry is updated in place with copyFrom, so the map keeps the same object at the
    // same position; a new card is appended at the end.
    if (((LinkedHashMap) store.cards).containsKey(cardDto.id)) {
      ((TokenCardDto) ((LinkedHashMap) store.cards).get(cardDto.id)).copyFrom(cardDto);
    } else {
      ((LinkedHashMap) store.cards).put(cardDto.id, cardDto);
    }
    // Every card, not only the fetched one, is written back as a new list together with the
    // store's secret.
    final byte[] secret = (byte[]) store.secret;
    final Collection storedCards = ((LinkedHashMap) store.cards).values();
    ((TokenSharedPreferencesManager) store.storage).putCards(secret, new LinkedList<>(storedCards));

    // The result is read back from the store by the local cardId rather than built from cardDto.
    return tokenManager.session.cardStore.getCard(cardId);
  }

  @Override
  public final void handleError(final Exception e) {
    BCLog.e("BCTokenManager", e.getMessage());
    if (callback != null) {
      if (e instanceof BCRestHttpRequestException) {
        // A 404 means the server has no such card and is reported as BCTokenNoCardException; other
        // HTTP codes and non-HTTP exceptions both go through TokenErrorHandler.
        if(((BCRestHttpRequestException) e).getErrorCode() == 404) {
          callback.onError(new BCTokenNoCardException());
        } else {
          TokenErrorHandler.notifyError(callback);
        }
      } else {
        TokenErrorHandler.notifyError(callback);
      }
    }
  }

  @Override
  public final void handleResult(final Object result) {
    final BCCard bcCard = (BCCard) result;
    if (callback != null) {
      callback.onResult(bcCard);
    }
  }
}

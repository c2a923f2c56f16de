/*
 * Deletes one card on the server and then from the local card store, as a background task that
 * hands its result or error to an optional callback. handleBackground sends the signed DELETE
 * request. The local store is changed only after TokenHttpClient.checkResponse has passed, so an
 * exception thrown there leaves the local cards as they were. handleResult and handleError forward
 * to the callback, and an HTTP 404 is mapped to a no-card error.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import store.CardStore;

public final class DeleteCardTask extends BCBackgroundTask<Void, Void, Boolean> {

    public final TokenManagerCore components;
    public final String cardId;
    public final BCTokenManager.BCTokenResultCallback<Boolean> callback;

    public DeleteCardTask(TokenManagerCore components, String cardId, BCTokenManager.BCTokenResultCallback<Boolean> callback) {
        this.components = components;
        this.cardId = cardId;
        this.callback = callback;
    }

    // DELETE /cards/{cardId}

    @Override
    public final Boolean handleBackground(Void... voids) throws BCRestHttpRequestException, BCTokenSDKLockedException {
        TokenHttpClient httpClient = components.httpClient;
        // Throws BCTokenSDKLockedException while the session holds no secret, so a locked session
        // fails before any network call.
        String token = components.session.getJwtToken();

        boolean useHeaderSignature = httpClient.isHeaderSignatureEnabled();

        // request card deletion with header signature, rest template, ...
        httpClient.applyRootUrl(httpClient.resolveHost(useHeaderSignature));
        // The header signature is built over the same method and the same cards/{cardId} path as
        // the request itself, so the two path arguments must be changed together.
        BCRestRequest request = new BCRestRequest(
                PathBuilder.buildPath("cards/", cardId),
                BCRestRequestMethod.DELETE,
                httpClient.buildHeaders(useHeaderSignature, token, BCRestRequestMethod.DELETE.name(), PathBuilder.buildPath("cards/", cardId), null),
                null,
                httpClient.certificateSpec
        );
        BCRestResponse response = httpClient.restTemplate.requestSecureSync(request);

        // check if any error is returned
        TokenHttpClient.checkResponse(response);

        // delete card from the card store and persist the remaining cards
        CardStore cardStore = components.session.cardStore;
        cardStore.ensureUnlocked();
        cardStore.ensureLoaded();
        // If the card id is not in the store, nothing is persisted, yet the task still returns
        // true because the server call already succeeded.
        if (((LinkedHashMap) cardStore.cards).remove(cardId) != null) {
            byte[] secret = (byte[]) cardStore.secret;
            // The whole remaining list is written back with the store's secret, instead of one
            // entry being removed from storage.
            LinkedList cards = new LinkedList<>(((LinkedHashMap) cardStore.cards).values());
            ((TokenSharedPreferencesManager) cardStore.storage).putCards(secret, cards);
        }

        return true;
    }

    @Override
    public final void handleResult(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    public final void handleError(Exception exception) {
        BCLog.e("BCTokenManager", exception.getMessage());
        if (callback != null) {
            // A 404 from the server reaches the caller as BCTokenNoCardException; every other
            // failure goes through the generic TokenErrorHandler path.
            if (exception instanceof BCRestHttpRequestException
                    && ((BCRestHttpRequestException) exception).getErrorCode() == 404) {
                callback.onError(new BCTokenNoCardException());
            } else {
                TokenErrorHandler.notifyError(callback);
            }
        }
    }
}

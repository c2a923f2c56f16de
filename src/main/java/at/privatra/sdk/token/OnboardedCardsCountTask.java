/*
 * Fetches the onboarded card count with a GET that carries no JWT, and turns it into a yes/no
 * answer for the callback. The background step builds the path from the privatra id, adds an
 * X-Sdk-Host header and parses the count from the body. The result side stores the flag before
 * answering, and the error side answers from the stored flag instead. The callback is invoked on
 * both paths.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import java.util.LinkedHashMap;

import org.json.JSONException;

/**
 * Asks the server how many cards are onboarded for the current privatra id and caches whether
 * there is at least one.
 */
public final class OnboardedCardsCountTask extends BCBackgroundTask<Void, Void, Integer> {
    public final TokenManagerCore owner;
    public final BCTokenManager.BCTokenResultCallback callback;
    /**
     * Sent as the X-Sdk-Host header on the request.
     */
    public final String sdkHost;

    public OnboardedCardsCountTask(TokenManagerCore tokenManagerCore, String sdkHost, BCTokenManager.BCTokenResultCallback callback) {
        this.owner = tokenManagerCore;
        this.sdkHost = sdkHost;
        this.callback = callback;
    }

    @Override
    public final Integer handleBackground(Void... params) throws BCRestHttpRequestException, BCTokenNotAllowedException, JSONException {
        final TokenHttpClient requestHelper = owner.httpClient;

        final String privaTraId = owner.getPrivaTraID();

        // Request the onboarded cards count without a JWT.
        String signedCards = PathBuilder.buildPath("public/onboarded_cards_count/", privaTraId);

        // resolveHost(true) is used unconditionally here, unlike the JWT-carrying tasks, which ask
        // isHeaderSignatureEnabled first.
        requestHelper.applyRootUrl(requestHelper.resolveHost(true));

        LinkedHashMap<String, Object> params2 = null;
        BCRestRequestMethod method = BCRestRequestMethod.GET;

        // The header builder gets an empty token and no parameters, and X-Sdk-Host is added to the
        // map only after it is built.
        LinkedHashMap requestHeaders = requestHelper.buildHeaders(true, "", method.name(), signedCards, params2);
        requestHeaders.put("X-Sdk-Host", this.sdkHost);

        BCRestRequest request = new BCRestRequest(signedCards, method, requestHeaders, params2, requestHelper.certificateSpec);

        BCRestResponse response = requestHelper.restTemplate.requestSecureSync(request);
        TokenHttpClient.checkResponse(response);

        BCTokenDtoOnboardedCardsCount count = BCTokenDtoOnboardedCardsCount.Companion.fromJson(response.getResponseBody());

        return count.getCount();
    }

    @Override
    public final void handleError(Exception error) {
        BCLog.e("BCTokenManager", error.getMessage());
        EncryptedPreferenceStore storage = owner.secureStorage.storage;

        // On any failure the callback still gets a Boolean: the last stored value, or false when
        // none was ever stored.
        boolean hasOnboardedCards = storage.getBoolean("KEY_HAS_ONBOARDED_CARDS", false);
        callback.onResult(hasOnboardedCards);
    }

    @Override
    public final void handleResult(Integer count) {
        // For example, a count of 3 is stored and reported as true, and 0 as false; if the write
        // fails, the value is still passed to the callback.
        boolean hasOnboardedCards = count > 0;
        TokenSharedPreferencesManager preferencesManager = owner.secureStorage;
        try {
            preferencesManager.storage.putBoolean("KEY_HAS_ONBOARDED_CARDS", hasOnboardedCards);
        } catch (SecureStorageException ex) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put HAS_ONBOARDED_CARDS to shared preferences!");
        }
        callback.onResult(hasOnboardedCards);
    }
}

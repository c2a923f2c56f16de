/*
 * Fetches all wallet menus with a GET to wallet/menus and orders the result by the locally stored
 * cards before passing it to the callback. The request has no parameters, so the bare path is the
 * path given to buildHeaders. Loading the stored cards is best effort, and any exception leaves
 * the card list null. Other failures are logged, and the callback receives the manager's default
 * card menu instead, so it gets a menu and not an error.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import java.util.LinkedList;

import org.json.JSONException;

public final class GetCardMenusTask extends BCBackgroundTask<Void, Void, BCCardMenu> {

    public final TokenManagerCore manager;
    public final BCTokenManager.BCTokenResultCallback<BCCardMenu> callback;

    public GetCardMenusTask(TokenManagerCore manager, BCTokenManager.BCTokenResultCallback<BCCardMenu> callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final BCCardMenu handleBackground(Void[] input) throws BCRestHttpRequestException, BCTokenSDKLockedException, JSONException {
        TokenHttpClient httpClient = manager.httpClient;
        String jwtToken = manager.session.getJwtToken();
        boolean signed = httpClient.isHeaderSignatureEnabled();
        httpClient.applyRootUrl(httpClient.resolveHost(signed));
        BCRestRequestMethod method = BCRestRequestMethod.GET;
        BCRestRequest request = new BCRestRequest("wallet/menus", method,
                httpClient.buildHeaders(signed, jwtToken, method.name(), "wallet/menus", null), null,
                httpClient.certificateSpec);
        BCRestResponse response = httpClient.restTemplate.requestSecureSync(request);
        TokenHttpClient.checkResponse(response);

        BCTokenDtoCardMenu cardMenu = BCTokenDtoCardMenu.Companion.fromJson(response.getResponseBody());
        // Stays null if loadCards throws. sortByCards then receives null as its card order.
        LinkedList<BCCard> cards = null;
        try {
            cards = manager.session.cardStore.loadCards();
        } catch (Exception ignored) {
            // sort without a card order
        }
        // The DTO is mapped to BCCardMenu first, so sortByCards works on the model and not on the
        // raw DTO.
        return BCCardMenuKt.sortByCards(BCTokenRestMappingKt.toBCCardMenu(cardMenu), cards);
    }

    @Override
    public final void handleResult(BCCardMenu result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    public final void handleError(Exception e) {
        BCLog.e("BCTokenManager", e.getMessage());

        if (callback != null) {
            callback.onResult(manager.getDefaultCardMenu());
        }
    }

}

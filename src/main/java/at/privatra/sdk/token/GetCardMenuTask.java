/*
 * Fetches the wallet menu for one card with a GET to wallet/menu and passes the mapped BCCardMenu
 * to the callback. handleBackground reads the JWT from the session and points the HTTP client
 * shared through the manager at the host for the current signature mode. It then sends the
 * request, checks the response and maps the JSON body to the model. On error the callback gets the
 * manager's default card menu rather than an error. Both paths accept a null callback.
 */
package at.privatra.sdk.token;

import android.text.TextUtils;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import java.util.LinkedHashMap;

import org.json.JSONException;

public final class GetCardMenuTask extends BCBackgroundTask<Void, Void, BCCardMenu> {

    public final TokenManagerCore manager;
    public final String cardId;
    public final BCTokenManager.BCTokenResultCallback<BCCardMenu> callback;

    public GetCardMenuTask(TokenManagerCore manager, String cardId, BCTokenManager.BCTokenResultCallback<BCCardMenu> callback) {
        this.manager = manager;
        this.cardId = cardId;
        this.callback = callback;
    }

    @Override
    public final BCCardMenu handleBackground(Void[] input) throws BCRestHttpRequestException, BCTokenSDKLockedException, JSONException {
        TokenHttpClient httpClient = manager.httpClient;
        String jwtToken = manager.session.getJwtToken();
        boolean signed = httpClient.isHeaderSignatureEnabled();
        // The root URL is set on the client shared through the manager, so it has to be applied
        // before the request is built and sent.
        httpClient.applyRootUrl(httpClient.resolveHost(signed));
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        // card_id is added only when cardId is neither null nor empty. Otherwise the query and
        // params are both empty.
        if (!TextUtils.isEmpty(cardId)) {
            params.put("card_id", cardId);
        }
        BCRestRequestMethod method = BCRestRequestMethod.GET;
        // The same params map builds both the query string fed to buildHeaders and the request
        // itself, so the headers and the request stay in step.
        BCRestRequest request = new BCRestRequest("wallet/menu", method,
                httpClient.buildHeaders(signed, jwtToken, method.name(),
                        MessageBuilder.newBuilder("wallet/menu").append(TokenHttpClient.buildQuery(params)).toString(), null),
                params, httpClient.certificateSpec);
        BCRestResponse response = httpClient.restTemplate.requestSecureSync(request);
        TokenHttpClient.checkResponse(response);
        return BCTokenRestMappingKt.toBCCardMenu(BCTokenDtoCardMenu.Companion.fromJson(response.getResponseBody()));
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

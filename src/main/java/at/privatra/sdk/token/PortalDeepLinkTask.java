/*
 * Background task that asks the server for a portal URL for one card and one deep-link target, and
 * returns the response's "url" value. The caller's card id is first mapped to the server's card
 * id. The request is a GET on "portal/" plus the deep link path, and the card id and callback URL
 * travel as query parameters. The URL, or a failure, goes to the optional callback.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PortalDeepLinkTask extends BCBackgroundTask<Void, Void, String> {
    public final TokenManagerCore owner;
    public final BCPortalDeepLink deepLink;
    public final String cardId;
    public final String callbackUrl;
    public final BCTokenManager.BCTokenResultCallback callback;

    public PortalDeepLinkTask(TokenManagerCore owner, BCPortalDeepLink deepLink, String cardId, String callbackUrl, BCTokenManager.BCTokenResultCallback callback) {
        this.owner = owner;
        this.deepLink = deepLink;
        this.cardId = cardId;
        this.callbackUrl = callbackUrl;
        this.callback = callback;
    }

    @Override
    public final String handleBackground(Void[] voidArr) throws BCRestHttpRequestException, BCTokenSDKLockedException, JSONException {
        TokenManagerCore tokenManagerCore = this.owner;
        TokenHttpClient httpClient = tokenManagerCore.httpClient;
        String jwtToken = tokenManagerCore.session.getJwtToken();
        // The local card id is translated through the card store before it is sent. The query map
        // keeps insertion order, so card_id comes before callback_url.
        String resolvedCardId = tokenManagerCore.session.cardStore.getServerCardId(this.cardId);
        boolean isHeaderSignatureEnabled = httpClient.isHeaderSignatureEnabled();
        httpClient.applyRootUrl(httpClient.resolveHost(isHeaderSignatureEnabled));
        LinkedHashMap<String, Object> query = new LinkedHashMap<>();
        query.put("card_id", resolvedCardId);
        query.put("callback_url", this.callbackUrl);
        BCPortalDeepLink deepLink = this.deepLink;
        // A null deep link falls back to NONE, so the path is built from NONE's portal deep link
        // value instead of throwing.
        if (deepLink == null) {
            deepLink = BCPortalDeepLink.NONE;
        }
        BCRestRequestMethod method = BCRestRequestMethod.GET;
        // The signed path also carries the encoded query, for example "portal/" plus the link plus
        // "?card_id=7&callback_url=...". The request itself gets the path without the query and
        // receives the query map separately.
        BCRestRequest request = new BCRestRequest(MessageBuilder.newBuilder("portal/").append(deepLink.getPortalDeepLink()).toString(),
                method,
                httpClient.buildHeaders(isHeaderSignatureEnabled, jwtToken, method.name(),
                        MessageBuilder.newBuilder("portal/").append(deepLink.getPortalDeepLink()).append(TokenHttpClient.buildQuery(query)).toString(),
                        null), query, httpClient.certificateSpec);
        BCRestResponse response = httpClient.restTemplate.requestSecureSync(request);
        // Statuses other than 200 and 201 throw here, before any body is parsed.
        TokenHttpClient.checkResponse(response);
        // The JWT is read from the header or the body but not used further
        List<String> jwtHeader = response.getResponseHeaderEntry("X-JWT");
        if (jwtHeader != null) {
            jwtHeader.get(0);
        } else if (response.getResponseBody() != null) {
            JSONObject object = new JSONObject(response.getResponseBody());
            if (!object.isNull("jwt")) {
                object.getString("jwt");
            }
        }
        String responseBody = response.getResponseBody();
        // url stays null when the body is missing or holds no non-null "url" key, and that null is
        // then delivered to the callback as the result.
        String url = null;
        if (responseBody != null) {
            // The body is parsed again here, so a body that is not a JSON object makes this method
            // throw JSONException.
            JSONObject object = new JSONObject(response.getResponseBody());
            if (!object.isNull("url")) {
                url = object.getString("url");
            }
            if (!object.isNull("target")) {
                object.getString("target");
            }
        }
        return url;
    }

    @Override
    public final void handleError(Exception exc) {
        // Only the exception message is logged. The callback is notified through
        // TokenErrorHandler, and a null callback is skipped.
        BCLog.e("BCTokenManager", exc.getMessage());
        BCTokenManager.BCTokenResultCallback bCTokenResultCallback = this.callback;
        if (bCTokenResultCallback != null) {
            TokenErrorHandler.notifyError(bCTokenResultCallback);
        }
    }

    @Override
    public final void handleResult(String url) {
        BCTokenManager.BCTokenResultCallback bCTokenResultCallback = this.callback;
        if (bCTokenResultCallback != null) {
            bCTokenResultCallback.onResult(url);
        }
    }
}

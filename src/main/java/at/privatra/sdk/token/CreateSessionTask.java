/*
 * Runs the session request off the calling thread and reports the outcome to the app's callback.
 * The request is built from the manager's shared HTTP client and session: the session supplies the
 * JWT and maps the local card id to the server's id, and its barcode list grows with each created
 * session.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a payment session for a card ("POST sessions") and hands back its barcode; the barcode is
 * kept in the session so a later "signature" event for it can be signed.
 */
public final class CreateSessionTask extends BCBackgroundTask<Void, Void, BCBarcode> {
    public final TokenManagerCore manager;
    public final String cardId;
    /**
     * May be null; the result and error handlers then do nothing but log.
     */
    public final BCTokenManager.BCTokenResultCallback<BCBarcode> callback;

    public CreateSessionTask(TokenManagerCore manager, String cardId, BCTokenManager.BCTokenResultCallback<BCBarcode> callback) {
        this.manager = manager;
        this.cardId = cardId;
        this.callback = callback;
    }

    @Override
    public final BCBarcode handleBackground(Void... params) throws BCRestHttpRequestException, BCTokenSDKLockedException, JSONException {
        TokenHttpClient httpClient = manager.httpClient;
        TokenSession session = manager.session;
        String jwtToken = session.getJwtToken();
        // The body carries the server's id for the card, not the id the app passed in.
        String serverCardId = session.cardStore.getServerCardId(cardId);
        boolean signed = httpClient.isHeaderSignatureEnabled();
        // The root URL depends on whether header signing is on, so it is set before the headers
        // are built with the same flag.
        httpClient.applyRootUrl(httpClient.resolveHost(signed));
        LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        body.put("card_id", serverCardId);
        BCRestRequestMethod method = BCRestRequestMethod.POST;
        BCRestRequest request = new BCRestRequest("sessions", method,
                httpClient.buildHeaders(signed, jwtToken, method.name(), "sessions", body), body, httpClient.certificateSpec);
        BCRestResponse response = httpClient.restTemplate.requestSecureSync(request);
        // The status is checked before the body is parsed as JSON.
        TokenHttpClient.checkResponse(response);
        JSONObject json = new JSONObject(response.getResponseBody());
        // A response without "barcode" makes getString throw a JSONException, so no barcode is
        // stored.
        String barcode = json.getString("barcode");
        if (session.cardIds == null) {
            session.cardIds = new ArrayList<>();
        }
        // The list is created on first use and only appended to, so a repeated barcode is kept
        // twice.
        session.cardIds.add(barcode);
        // An explicit JSON null or missing "short_code" or "portal_url" gives null; a missing
        // "unread_messages" counts as false.
        return new BCBarcode(barcode, json.isNull("short_code") ? null : json.getString("short_code"),
                json.isNull("portal_url") ? null : json.getString("portal_url"), json.optBoolean("unread_messages", false));
    }

    @Override
    public final void handleError(Exception e) {
        BCLog.e("BCTokenManager", e.getMessage());
        if (callback != null) {
            // Only an HTTP 404 means the server has no such card; every other failure, including
            // parse errors, reaches the app as an internal error.
            if (e instanceof BCRestHttpRequestException && ((BCRestHttpRequestException) e).getErrorCode() == 404) {
                callback.onError(new BCTokenNoCardException());
            } else {
                TokenErrorHandler.notifyError(callback);
            }
        }
    }

    @Override
    public final void handleResult(BCBarcode result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}

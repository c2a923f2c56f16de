/*
 * Sends one approval call for a pushed order and reports to an optional callback: handleBackground
 * posts the tip, the order's token and the card id with the state's name under the session's JWT,
 * handleError logs the failure, and handleResult passes the result on.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;

import org.json.JSONException;

/**
 * Approves (state 1, with the tip) or cancels (state 2) a pushed payment order on the server.
 */
public final class ApproveOrderWithTipTask extends BCBackgroundTask<Void, Void, Boolean> {
    public final TokenManagerCore manager;
    public final String cardId;
    public final MerchantTokenRequest order;
    public final int tipAmount;
    public final int state;
    public final BCTokenManager.BCTokenResultCallback<Boolean> callback;

    public ApproveOrderWithTipTask(TokenManagerCore manager, String cardId, MerchantTokenRequest order, int tipAmount,
            int state, BCTokenManager.BCTokenResultCallback<Boolean> callback) {
        this.manager = manager;
        this.cardId = cardId;
        this.order = order;
        this.tipAmount = tipAmount;
        this.state = state;
        this.callback = callback;
    }

    @Override
    public final Boolean handleBackground(Void... params) throws BCRestHttpRequestException, BCTokenSDKLockedException, JSONException {
        // The server's reply is not read: true means only that the call returned without throwing.
        manager.httpClient.approveOrder(manager.session.getJwtToken(), tipAmount, order.token, cardId,
                ApprovalStateNames.approvalStateName(state));
        return Boolean.TRUE;
    }

    @Override
    public final void handleError(Exception e) {
        BCLog.e("BCTokenManager", e.getMessage());
        if (callback != null) {
            // Only the callback is handed to the token error handler; the exception itself stays
            // in the log.
            TokenErrorHandler.notifyError(callback);
        }
    }

    @Override
    public final void handleResult(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}

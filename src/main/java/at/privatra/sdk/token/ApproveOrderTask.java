package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;

import org.json.JSONException;

/**
 * Approves an order read from a barcode (its code and the token its callers pass: the merchant's, the shop's or
 * the vending machine's) and hands back the server's code and barcode.
 */
public final class ApproveOrderTask extends BCBackgroundTask<Void, Void, TokenPairResponse> {
    public final TokenManagerCore manager;
    public final String token;
    public final String code;
    public final BCTokenManager.BCTokenApproveResultCallback callback;

    public ApproveOrderTask(TokenManagerCore manager, String token, String code,
            BCTokenManager.BCTokenApproveResultCallback callback) {
        this.manager = manager;
        this.token = token;
        this.code = code;
        this.callback = callback;
    }

    @Override
    public final TokenPairResponse handleBackground(Void... params) throws BCRestHttpRequestException, BCTokenSDKLockedException, JSONException {
        return manager.httpClient.approveOrder(manager.session.getJwtToken(), 0, code, token,
                ApprovalStateNames.approvalStateName(1));
    }

    @Override
    public final void handleError(Exception e) {
        BCLog.e("BCTokenManager", e.getMessage());
        if (callback != null) {
            callback.onError(new BCTokenInternalException());
        }
    }

    @Override
    public final void handleResult(TokenPairResponse result) {
        if (callback != null) {
            // "code" is the token, "barcode" the barcode
            callback.onResult(result.secondary, result.primary);
        }
    }
}

package at.privatra.sdk.token;

import android.text.TextUtils;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;

import org.json.JSONException;

/**
 * Approves an order read from a barcode (its code, with a tip) and hands back the server's code and
 * barcode.
 */
public final class ApproveOrderTask extends BCBackgroundTask<Void, Void, TokenPairResponse> {
    public final TokenManagerCore manager;
    public final String tip;
    public final String code;
    public final BCTokenManager.BCTokenApproveResultCallback callback;

    public ApproveOrderTask(TokenManagerCore manager, String tip, String code,
            BCTokenManager.BCTokenApproveResultCallback callback) {
        this.manager = manager;
        this.tip = tip;
        this.code = code;
        this.callback = callback;
    }

    @Override
    public final TokenPairResponse handleBackground(Void... params) throws BCRestHttpRequestException, BCTokenSDKLockedException, JSONException {
        // the tip goes as the tip amount (none when empty); no card token for an order read from a code
        return manager.sdkConfig.approveOrder(manager.session.getJwtToken(), TextUtils.isEmpty(tip) ? 0 : Integer.parseInt(tip),
                code, null, ApprovalStateNames.approvalStateName(1));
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

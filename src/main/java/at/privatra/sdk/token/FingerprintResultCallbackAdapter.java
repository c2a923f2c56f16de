/*
 * Passes the outcome of an unlock attempt to the fingerprint callback held by the owning
 * FingerprintAuthListener. onResult casts the result to Boolean and hands it to onUnlockResult;
 * onError hands the exception to onUnlockError. The owner's field is read on each call, so a
 * callback set later is used, and nothing happens while it is null.
 */
package at.privatra.sdk.token;

public final class FingerprintResultCallbackAdapter implements BCTokenManager.BCTokenResultCallback {
    public final FingerprintAuthListener owner;

    @Override
    public final void onResult(Object obj) {
        Boolean bool = (Boolean) obj;
        BCTokenManager.BCTokenFingerprintCallback bCTokenFingerprintCallback = this.owner.callback;
        if (bCTokenFingerprintCallback != null) {
            bCTokenFingerprintCallback.onUnlockResult(bool);
        }
    }

    public FingerprintResultCallbackAdapter(FingerprintAuthListener fingerprintAuthListener) {
        this.owner = fingerprintAuthListener;
    }

    @Override
    public final void onError(BCTokenException bCTokenException) {
        BCTokenManager.BCTokenFingerprintCallback bCTokenFingerprintCallback = this.owner.callback;
        if (bCTokenFingerprintCallback != null) {
            bCTokenFingerprintCallback.onUnlockError(bCTokenException);
        }
    }
}

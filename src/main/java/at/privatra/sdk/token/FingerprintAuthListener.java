/*
 * Forwards fingerprint authentication outcomes to the token manager's fingerprint callback. On
 * success it first reports success and then unlocks the session with the decrypted plaintext,
 * reporting any BCTokenException through onUnlockError. Failures are wrapped with code -1, and
 * errors are passed on unchanged.
 */
package at.privatra.sdk.token;

public final class FingerprintAuthListener implements FingerprintCallback {

    public final TokenManagerCore components;
    public final BCTokenManager.BCTokenFingerprintCallback callback;

    public FingerprintAuthListener(TokenManagerCore components, BCTokenManager.BCTokenFingerprintCallback callback) {
        this.components = components;
        this.callback = callback;
    }

    @Override
    public final void onAuthenticated(byte[] plaintext) {
        if (callback != null) {
            callback.onAuthenticationSucceeded();
        }

        // unlock session
        try {
            // The outcome of the unlock comes back to this listener through
            // FingerprintResultCallbackAdapter.
            components.unlockPinInternal(plaintext, true, true, new FingerprintResultCallbackAdapter(this));
        } catch (BCTokenException e) {
            if (callback != null) {
                callback.onUnlockError(e);
            }
        }
    }

    @Override
    public final void onFailed(String message) {
        if (callback != null) {
            callback.onAuthenticationFailed(new BCTokenFingerprintException(-1, message));
        }
    }

    @Override
    public final void onError(BCTokenFingerprintException exception) {
        if (callback != null) {
            callback.onAuthenticationError(exception);
        }
    }
}

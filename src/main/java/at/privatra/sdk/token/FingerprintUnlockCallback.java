/*
 * Forwards the result or error of a Boolean token-manager call to the fingerprint callback held by
 * a BiometricAuthListener, as onUnlockResult or onUnlockError. The listener's callback field is
 * read anew on each call, and nothing happens while it is null.
 */
package at.privatra.sdk.token;

public final class FingerprintUnlockCallback implements BCTokenManager.BCTokenResultCallback<Boolean> {
    public final BiometricAuthListener authCallback;

    public FingerprintUnlockCallback(final BiometricAuthListener authCallback) {
      this.authCallback = authCallback;
    }

    @Override
    public void onResult(final Boolean result) {
      final BCTokenManager.BCTokenFingerprintCallback callback = authCallback.callback;
      if (callback != null) {
        callback.onUnlockResult(result);
      }
    }

    @Override
    public void onError(final BCTokenException e) {
      final BCTokenManager.BCTokenFingerprintCallback callback = authCallback.callback;
      if (callback != null) {
        callback.onUnlockError(e);
      }
    }
  }

/*
 * Forwards the outcome of a fingerprint check to the app's fingerprint callback and, on success,
 * unlocks the token manager with the secret the check released. Each of the three
 * FingerprintCallback results maps to one callback method, and every call is skipped when no app
 * callback was given.
 */
package at.privatra.sdk.token;

public final class BiometricAuthListener implements FingerprintCallback {

  public final TokenManagerCore tokenManager;
  public final BCTokenManager.BCTokenFingerprintCallback callback;

  public BiometricAuthListener(
          final TokenManagerCore tokenManager,
          final BCTokenManager.BCTokenFingerprintCallback callback) {
    this.tokenManager = tokenManager;
    this.callback = callback;
  }

  @Override
  public void onAuthenticated(byte[] secret) {
    // The app hears that the biometric check passed before the unlock starts, so it gets this even
    // when the unlock then throws.
    if (callback != null) {
      callback.onAuthenticationSucceeded();
    }
    try {
      // Unlocking runs with the released secret; its result goes to a FingerprintUnlockCallback
      // built around this listener, and a BCTokenException thrown by the call is reported as an
      // unlock error.
      tokenManager.unlockPinInternal(secret, true, true, new FingerprintUnlockCallback(this));
    } catch (BCTokenException e) {
      if (callback != null) {
        callback.onUnlockError(e);
      }
    }
  }

  @Override
  public void onError(final BCTokenFingerprintException e) {
    if (callback != null) {
      callback.onAuthenticationError(e);
    }
  }

  @Override
  public void onFailed(final String s) {
    if (callback != null) {
      // The failure message is wrapped in a fingerprint exception with code -1.
      callback.onAuthenticationFailed(new BCTokenFingerprintException(-1, s));
    }
  }
}

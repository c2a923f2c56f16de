package at.privatra.sdk.token;

/**
 * Result of a fingerprint/biometric authentication: the decrypted secret, a failed attempt, or an
 * error.
 */
public interface FingerprintCallback {
    void onAuthenticated(byte[] data);

    void onFailed(String message);

    void onError(BCTokenFingerprintException exception);
}

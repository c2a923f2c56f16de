package at.privatra.sdk.token;

/**
 * A failed or aborted fingerprint/biometric authentication; the error code is the platform's
 * (-1 when there is none).
 */
public class BCTokenFingerprintException extends BCTokenException {

    public final int errorCode;

    public BCTokenFingerprintException(String message) {
        this(-1, message);
    }

    public BCTokenFingerprintException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

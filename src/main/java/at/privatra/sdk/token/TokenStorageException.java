/*
 * Checked exception for token storage failures, carrying a message and, optionally, the underlying
 * cause.
 */
package at.privatra.sdk.token;

public final class TokenStorageException extends Exception {
    public TokenStorageException(String message) {
        super(message);
    }

    public TokenStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}

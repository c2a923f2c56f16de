/*
 * Checked exception that carries a message and the wrapped cause, as thrown by
 * JsonSerializable.fromJson.
 */
package at.privatra.sdk.token;

public final class WrappedTokenException extends Exception {
    public WrappedTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}

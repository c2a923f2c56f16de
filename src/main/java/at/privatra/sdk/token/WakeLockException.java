/*
 * Checked exception with four constructors: the no-argument one sets a fixed message, and the int
 * one leaves the message null.
 */
package at.privatra.sdk.token;

public final class WakeLockException extends Exception {
    public WakeLockException() {
        super("wakelock requires a foreground activity");
    }

    public WakeLockException(int ignored) {
    }

    public WakeLockException(String message) {
        super(message);
    }

    public WakeLockException(String message, Throwable cause) {
        super(message, cause);
    }
}

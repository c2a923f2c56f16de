/*
 * Checked BCTokenException with a fixed message and no cause.
 */
package at.privatra.sdk.token;

/**
 * No network connection.
 */
public class BCTokenNoNetworkException extends BCTokenException {

    public BCTokenNoNetworkException() {
        super("No network connection.");
    }
}

package at.privatra.sdk.token;

/**
 * Base of the token SDK's checked exceptions, handed to the app's callbacks.
 */
public class BCTokenException extends Exception {

    public BCTokenException(String message) {
        super(message);
    }

    public BCTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}

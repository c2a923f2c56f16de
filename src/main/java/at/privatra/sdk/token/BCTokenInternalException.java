package at.privatra.sdk.token;

/**
 * Any other failure of the SDK or the server.
 */
public class BCTokenInternalException extends BCTokenException {

    public BCTokenInternalException() {
        super("Internal error.");
    }
}

package at.privatra.sdk.token;

/**
 * The call is not allowed in the SDK's current state or with these arguments.
 */
public class BCTokenNotAllowedException extends BCTokenException {

    public BCTokenNotAllowedException() {
        super("Operation not allowed.");
    }
}

package at.privatra.sdk.token;

/**
 * A PIN shorter than four digits.
 */
public class BCTokenInvalidPinLengthException extends BCTokenException {

    public BCTokenInvalidPinLengthException() {
        super("Invalid PIN length.");
    }
}

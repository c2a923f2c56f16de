package at.privatra.sdk.token;

/**
 * The card is not active or in preview.
 */
public class BCTokenCardInvalidStateException extends BCTokenException {

    public BCTokenCardInvalidStateException() {
        super("Card in invalid state.");
    }
}

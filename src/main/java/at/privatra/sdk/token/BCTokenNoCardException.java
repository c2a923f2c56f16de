package at.privatra.sdk.token;

/**
 * The card is not known to the SDK or the server.
 */
public class BCTokenNoCardException extends BCTokenException {

    public BCTokenNoCardException() {
        super("Card not found.");
    }
}

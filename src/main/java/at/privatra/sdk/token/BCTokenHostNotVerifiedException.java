package at.privatra.sdk.token;

/**
 * The server did not verify the SDK host given at registration.
 */
public class BCTokenHostNotVerifiedException extends BCTokenException {

    public BCTokenHostNotVerifiedException() {
        super("SDK host not verified.");
    }
}

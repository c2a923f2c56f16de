package at.privatra.sdk.token;

/**
 * The SDK is locked: unlock it first (or the unlock failed).
 */
public class BCTokenSDKLockedException extends BCTokenException {

    public BCTokenSDKLockedException() {
        super("Token SDK is locked.");
    }
}

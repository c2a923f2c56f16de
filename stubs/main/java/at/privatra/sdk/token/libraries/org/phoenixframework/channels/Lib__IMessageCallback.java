package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

/**
 * Replacement (stubs/) for the Phoenix channel client: receives a message (event or reply).
 */
public interface Lib__IMessageCallback {
    void onMessage(Lib__Envelope envelope);
}

package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

/**
 * Replacement (stubs/) for the Phoenix channel client: told when the socket or a channel fails.
 */
public interface Lib__IErrorCallback {
    void onError(String reason);
}

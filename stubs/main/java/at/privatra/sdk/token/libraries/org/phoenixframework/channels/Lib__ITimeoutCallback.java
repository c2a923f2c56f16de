package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

/**
 * Replacement (stubs/) for the Phoenix channel client: told when a push got no reply in time.
 */
public interface Lib__ITimeoutCallback {
    void onTimeout();
}

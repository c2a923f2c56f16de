package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

/**
 * Replacement (stubs/) for the Phoenix channel client: told when the socket is open.
 */
public interface Lib__ISocketOpenCallback {
    void onOpen();
}

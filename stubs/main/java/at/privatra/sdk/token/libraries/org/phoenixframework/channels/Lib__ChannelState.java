package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

/**
 * Replacement (stubs/) for the Phoenix channel client: state of a channel.
 */
public enum Lib__ChannelState {
    CLOSED, ERRORED, JOINING, JOINED
}

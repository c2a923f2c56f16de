/*
 * Wraps a message in a new StringBuilder for further appending.
 */
package at.privatra.sdk.token;

public final class MessageBuilder {
    public static StringBuilder newBuilder(String message) {
        return new StringBuilder(message);
    }
}

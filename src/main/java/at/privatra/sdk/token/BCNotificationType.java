package at.privatra.sdk.token;

/**
 * Type of a pushed notification (the event's "type", upper-cased).
 */
public enum BCNotificationType {
    ALERT, CONFIRM
}

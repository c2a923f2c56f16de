package at.privatra.sdk.token;

/**
 * Type of a payment order (the event's "transaction_type", upper-cased); UNKNOWN when absent or not known.
 */
public enum BCTransactionType {
    UNKNOWN
}

package at.privatra.sdk.token;

/**
 * State of a merchant token (the event's "state", upper-cased).
 */
public enum BCMerchantTokenState {
    ACTIVE, REVOKED, USER_CONFIRMED, USER_DECLINED
}

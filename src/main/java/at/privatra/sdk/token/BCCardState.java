package at.privatra.sdk.token;

/**
 * State of a card as the server sends it (by name).
 */
public enum BCCardState {
    ACTIVE, PREVIEW, SUSPENDED, DELETED, NOT_STARTED, ONBOARDING
}

package app.card.continuation;

/**
 * Tracks how far card loading has progressed.
 */
public enum CardLoadState {
    /** No cards have been read yet. */
    NOT_STARTED,
    /** The offline card has been read. */
    OFFLINE_CARD,
    /** The online cards have been read. */
    ONLINE_CARDS,
    /** Reading the online cards failed. */
    ONLINE_CARDS_FAILED;
}

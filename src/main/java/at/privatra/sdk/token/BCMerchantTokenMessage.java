/*
 * Immutable record of one pushed merchant token change, read through public final fields or
 * matching getters; nothing is validated on construction.
 */
package at.privatra.sdk.token;

/**
 * A pushed change of a merchant token.
 */
public class BCMerchantTokenMessage {

    public final long id;
    public final String cardId;
    public final String headerMessage;
    public final String footerMessage;
    /**
     * One of ACTIVE, REVOKED, USER_CONFIRMED or USER_DECLINED, or null, since the constructor does
     * not check it.
     */
    public final BCMerchantTokenState state;

    public BCMerchantTokenMessage(long id, String cardId, String headerMessage, String footerMessage,
            BCMerchantTokenState state) {
        this.id = id;
        this.cardId = cardId;
        this.headerMessage = headerMessage;
        this.footerMessage = footerMessage;
        this.state = state;
    }

    public long getId() {
        return id;
    }

    public String getCardId() {
        return cardId;
    }

    public String getHeaderMessage() {
        return headerMessage;
    }

    public String getFooterMessage() {
        return footerMessage;
    }

    public BCMerchantTokenState getState() {
        return state;
    }
}

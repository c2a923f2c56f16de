package at.privatra.sdk.token;

/**
 * A pushed notification the app may acknowledge; the acknowledgement is posted to its callback
 * path (tokenId).
 */
public final class PaymentNotification {

    public final String title;
    public final String message;
    public final BCNotificationType details;
    public final String tokenId;

    public PaymentNotification(String title, String message, BCNotificationType details, String tokenId) {
        this.title = title;
        this.message = message;
        this.details = details;
        this.tokenId = tokenId;
    }
}

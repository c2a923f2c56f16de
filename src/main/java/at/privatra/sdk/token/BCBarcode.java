package at.privatra.sdk.token;

/**
 * A barcode to show at the till, as the server's session answer gives it: the long code, the short number
 * printed under it, the portal of the session and whether the card has unread messages.
 */
public class BCBarcode {

    public final String barcode;
    public final String shortCode;
    public final String portalUrl;
    private boolean unreadMessages;

    public BCBarcode(String barcode, String shortCode, String portalUrl, boolean unreadMessages) {
        this.barcode = barcode;
        this.shortCode = shortCode;
        this.portalUrl = portalUrl;
        this.unreadMessages = unreadMessages;
    }

    public String getBarcode() {
        return barcode;
    }

    /** The code fetched online for this session (the long code the bitmap encodes). */
    public String getOnlineLongCode() {
        return barcode;
    }

    public String getShortCode() {
        return shortCode;
    }

    public String getPortalUrl() {
        return portalUrl;
    }

    public boolean showUnreadMessagesBadge() {
        return unreadMessages;
    }

    /** The user opened the portal: the messages count as read. */
    public void hideUnreadMessagesBagde() {
        unreadMessages = false;
    }
}

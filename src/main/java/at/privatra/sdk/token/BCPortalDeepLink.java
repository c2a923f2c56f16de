package at.privatra.sdk.token;

/**
 * Page of the card portal to open; the value is the path after "portal/".
 */
public enum BCPortalDeepLink {
    NONE(""), LIMITS("limits"), TRANSACTIONS("transactions");

    private final String portalDeepLink;

    BCPortalDeepLink(String portalDeepLink) {
        this.portalDeepLink = portalDeepLink;
    }

    public String getPortalDeepLink() {
        return portalDeepLink;
    }
}

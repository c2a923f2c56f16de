package at.privatra.sdk.token;

/**
 * A card of the wallet, as the app sees it (built from the server's card DTO).
 */
public class BCCard {

    public final String id;
    public final String reference;
    public final BCCardState state;
    public final String bankCountry;
    public final String bankName;
    public final String logoUrl;
    public final String backgroundColor;
    public final boolean prisanoEnabled;
    public final String displayName;
    public final String logoHeaderUrl;
    public final String webviewUrl;
    public final long timestamp;
    public final String portalUrl;
    public final String cardSwitchParameter;
    public final String contractId;
    public final BCLimit limit;
    public final BCOverlay overlay;
    public final String barcodeColor;
    public final Boolean showPrivatraLogo;
    /** The portal address of the card's current barcode session (the menu opens it). */
    private String menuPortalUrl;

    public BCCard(String id, String reference, BCCardState state, String bankCountry, String bankName, String logoUrl,
            String backgroundColor, boolean prisanoEnabled, String displayName, String logoHeaderUrl, String webviewUrl,
            long timestamp, String portalUrl, String cardSwitchParameter, String contractId, BCLimit limit,
            BCOverlay overlay, String barcodeColor, Boolean showPrivatraLogo) {
        this.id = id;
        this.reference = reference;
        this.state = state;
        this.bankCountry = bankCountry;
        this.bankName = bankName;
        this.logoUrl = logoUrl;
        this.backgroundColor = backgroundColor;
        this.prisanoEnabled = prisanoEnabled;
        this.displayName = displayName;
        this.logoHeaderUrl = logoHeaderUrl;
        this.webviewUrl = webviewUrl;
        this.timestamp = timestamp;
        this.portalUrl = portalUrl;
        this.cardSwitchParameter = cardSwitchParameter;
        this.contractId = contractId;
        this.limit = limit;
        this.overlay = overlay;
        this.barcodeColor = barcodeColor;
        this.showPrivatraLogo = showPrivatraLogo;
    }

    public String getId() {
        return id;
    }

    public String getReference() {
        return reference;
    }

    public BCCardState getState() {
        return state;
    }

    /** A card that shows barcodes and pays: active, or in preview (the token manager gives both barcodes). */
    public boolean isActive() {
        return state == BCCardState.ACTIVE || state == BCCardState.PREVIEW;
    }

    public String getBankCountry() {
        return bankCountry;
    }

    public String getBankName() {
        return bankName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isPrisanoEnabled() {
        return prisanoEnabled;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLogoHeaderUrl() {
        return logoHeaderUrl;
    }

    public String getWebviewUrl() {
        return webviewUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPortalUrl() {
        return portalUrl;
    }

    /** Where the onboarding of a card that is not active yet continues: its portal. */
    public String getOnboardingPortalUrl() {
        return portalUrl;
    }

    public String getMenuPortalUrl() {
        return menuPortalUrl;
    }

    public void setMenuPortalUrl(String menuPortalUrl) {
        this.menuPortalUrl = menuPortalUrl;
    }

    /** The card's metadata handed to the web app when the user switches to the card. */
    public String getCardMetaData() {
        return cardSwitchParameter;
    }

    /** Perceived brightness of the background colour, 0 (black) to 255 (white); light text goes on below 128. */
    public int getLuminance() {
        int color;
        try {
            color = android.graphics.Color.parseColor(backgroundColor);
        } catch (RuntimeException e) {
            return 0;
        }
        return (299 * ((color >> 16) & 0xff) + 587 * ((color >> 8) & 0xff) + 114 * (color & 0xff)) / 1000;
    }

    public String getCardSwitchParameter() {
        return cardSwitchParameter;
    }

    public String getContractId() {
        return contractId;
    }

    public BCLimit getLimit() {
        return limit;
    }

    public BCOverlay getOverlay() {
        return overlay;
    }

    public String getBarcodeColor() {
        return barcodeColor;
    }

    public Boolean getShowPrivatraLogo() {
        return showPrivatraLogo;
    }
}

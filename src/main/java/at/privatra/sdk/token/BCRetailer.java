/*
 * Immutable holder of a retailer's background colour, logo URL and display name, kept as the given
 * strings and readable either as public final fields or through matching getters.
 */
package at.privatra.sdk.token;

/**
 * A retailer of an app switch.
 */
public class BCRetailer {

    public final String backgroundColor;
    public final String logoUrl;
    public final String displayName;

    public BCRetailer(String backgroundColor, String logoUrl, String displayName) {
        this.backgroundColor = backgroundColor;
        this.logoUrl = logoUrl;
        this.displayName = displayName;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getDisplayName() {
        return displayName;
    }
}

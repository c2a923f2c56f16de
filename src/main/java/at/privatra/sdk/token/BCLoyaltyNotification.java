package at.privatra.sdk.token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pushed loyalty message, kept until it expires ("expires_at", epoch milliseconds); "fetched"
 * counts how often the app read it. A tap on it opens "url" in the app's web view ("target" webview) or in the
 * browser ("target" browser); "icon_data" (inline image) or "icon_url" and the colours dress the card.
 */
public class BCLoyaltyNotification {

    public final String title;
    public final String message;
    public final long expiresAt;
    public int fetchedEntries;
    public final String url;
    public final String target;
    public final String iconUrl;
    public final String iconData;
    public final String backgroundColor;
    public final String fontColor;

    public BCLoyaltyNotification(JSONObject json) throws JSONException {
        this.title = json.optString("title", null);
        this.message = json.optString("body", null);
        this.expiresAt = json.optLong("expires_at", Long.MAX_VALUE);
        this.fetchedEntries = json.optInt("fetched", 0);
        this.url = json.optString("url", null);
        this.target = json.optString("target", null);
        this.iconUrl = json.optString("icon_url", null);
        this.iconData = json.optString("icon_data", null);
        this.backgroundColor = json.optString("background_color", null);
        this.fontColor = json.optString("font_color", null);
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }

    public void incrementFechted() {
        fetchedEntries++;
    }

    public int getFetchedEntries() {
        return fetchedEntries;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public boolean isTargetWebView() {
        return "webview".equalsIgnoreCase(target);
    }

    public boolean isTargetBrowser() {
        return "browser".equalsIgnoreCase(target);
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconData() {
        return iconData;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getFontColor() {
        return fontColor;
    }
}

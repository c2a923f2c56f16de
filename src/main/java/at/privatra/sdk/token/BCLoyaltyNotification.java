package at.privatra.sdk.token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pushed loyalty message, kept until it expires ("expires_at", epoch milliseconds); "fetched"
 * counts how often the app read it.
 */
public class BCLoyaltyNotification {

    public final String title;
    public final String message;
    public final long expiresAt;
    public int fetchedEntries;

    public BCLoyaltyNotification(JSONObject json) throws JSONException {
        this.title = json.optString("title", null);
        this.message = json.optString("body", null);
        this.expiresAt = json.optLong("expires_at", Long.MAX_VALUE);
        this.fetchedEntries = json.optInt("fetched", 0);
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
}

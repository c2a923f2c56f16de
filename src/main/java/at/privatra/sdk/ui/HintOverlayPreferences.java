package at.privatra.sdk.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the first-run hint overlay has been shown. {@link #shouldShow()} answers true
 * once and from then on false, so the hint appears a single time per installation.
 */
public class HintOverlayPreferences {

    private static final String PREFERENCES = "at.privatra.sdk.ui.HintOverlayPreferences";
    private static final String KEY_SHOWN = "hint_overlay_shown";

    private final SharedPreferences preferences;

    private HintOverlayPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static HintOverlayPreferences getInstance(Context context) {
        return new HintOverlayPreferences(context);
    }

    public boolean shouldShow() {
        if (preferences.getBoolean(KEY_SHOWN, false)) {
            return false;
        }
        preferences.edit().putBoolean(KEY_SHOWN, true).apply();
        return true;
    }
}

package dk.oblarel.venue.handlers;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * App flags kept in the default preferences; an unset flag is false.
 */
public class SettingsHandler {

    public static boolean getBooleanConfig(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }
}

/*
 * Singleton wrapper around one private SharedPreferences file that holds three boolean flags. When
 * a key is absent the getters return defaults: fingerprint false, sound and vibration true. Writes
 * use apply, which updates the in-memory copy at once and writes to disk in the background.
 * getInstance and the accessors are protected, so outside subclasses only same-package classes
 * such as BCSession can use them.
 */
package dk.oblarel.privatra.data;

import android.content.Context;
import android.content.SharedPreferences;

public class BCSharedPreferencesManager {

    private static final String LOG_TAG = BCSharedPreferencesManager.class.getSimpleName();

    private static final String SHARED_PREFERENCES_NAME = "at.privatra.sdk.bluecodesdkexmaple.BCSharedPreferences";

    private static BCSharedPreferencesManager mInstance;
    private SharedPreferences mSharedPreferences;

    protected static BCSharedPreferencesManager getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new BCSharedPreferencesManager(context);
        }
        return mInstance;
    }
    private BCSharedPreferencesManager(Context context) {
        // MODE_PRIVATE makes the preferences file readable only by this app.
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static final String KEY_FINGERPRINT = "KEY_FINGERPRINT";
    protected void putFingerprintEnabled(boolean isFingerprintEnabled) {
        mSharedPreferences.edit().putBoolean(KEY_FINGERPRINT, isFingerprintEnabled).apply();
    }
    protected boolean isFingerprintEnabled() {
        return mSharedPreferences.getBoolean(KEY_FINGERPRINT, false);
    }

    private static final String KEY_SOUND = "KEY_SOUND";
    protected void putSoundEnabled(boolean isSoundEnabled) {
        mSharedPreferences.edit().putBoolean(KEY_SOUND, isSoundEnabled).apply();
    }
    protected boolean isSoundEnabled() {
        // Sound counts as enabled until a value has been stored.
        return mSharedPreferences.getBoolean(KEY_SOUND, true);
    }

    private static final String KEY_VIBRATION = "KEY_VIBRATION";
    protected void putVibrationEnabled(boolean isVibrationEnabled) {
        mSharedPreferences.edit().putBoolean(KEY_VIBRATION, isVibrationEnabled).apply();
    }
    protected boolean isVibrationEnabled() {
        return mSharedPreferences.getBoolean(KEY_VIBRATION, true);
    }

    public void reset() {
        // Removes every key, so afterwards the getters return their defaults: fingerprint false,
        // sound and vibration true.
        mSharedPreferences.edit().clear().apply();
    }
}

/*
 * Provides a single shared encrypted preference store for the token SDK, plus helpers for cards,
 * salt and the fingerprint IV. getInstance builds it lazily. It wipes the preference file when no
 * state key exists, then picks between two encryption modes depending on what the PKCS1-mode store
 * reads for the state. The chosen store and mode stay fixed until initialized is false or the
 * instance is replaced.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.content.SharedPreferences;


import java.util.LinkedList;

import keystore.KeyProvider;

public final class TokenSharedPreferencesManager {

    private static final String KEY_SHARED_PREFERENCES = "at.privatra.sdk.token.BCTokenSharedPreferences";
    private static final String KEY_STATE = "KEY_STATE";
    private static final String KEY_SALT = "KEY_SALT";
    private static final String KEY_FINGERPRINT_IV = "KEY_FINGERPRINT_IV";

    private static final String KEY_CARDS = "KEY_CARDS";

    private static final String TAG = "BCTokenSharedPreferencesManager";

    /**
     * Holds whichever of the two stores getInstance picked; other classes read and write through
     * it directly.
     */
    public EncryptedPreferenceStore storage;

    public boolean initialized;

    /**
     * Always set together with storage to the mode of the chosen store.
     */
    public BCSecurityMode securityMode;

    // Keys handed to the store when the secret changes.
    public static final String[] keyNames = {
            "KEY_DEVICE_ID",
            "KEY_STATE",
            "KEY_NUM_OF_FAILED_UNLOCKS",
            "KEY_PRIVATRA_ID",
            "KEY_ACTIVE_USER_ID",
            "KEY_PIN_LENGTH",
            "KEY_FINGERPRINT",
            "KEY_FINGERPRINT_ACTIVE",
            "KEY_FINGERPRINT_IV",

            " KEY_CARD_POS",
            " KEY_PORTAL_URL",
            " KEY_NEW_CARD_URL",
            " KEY_BOTTOM_SHEET_WEB_VIEW_URL",
            " KEY_SHOW_DEFAULT_CARD",
            " KEY_SHOW_CARD_SETTINGS",
            " KEY_UI_SDK_CONFIG",
            "KEY_HAS_ONBOARDED_CARDS",

            "ENABLE_EXTENDED_CUSTOM_TEXT_PROVIDER",
            "KEY_LEGAL",
            "KEY_ACCEPTED_LEGAL_VERSION"
    };

    public static TokenSharedPreferencesManager instance;

    public static TokenSharedPreferencesManager getInstance(final Context context, final KeyProvider keyStore, BCRandomMode bcRandomMode)
            throws SecureStorageException {
        if(instance == null || !instance.initialized) {
            TokenSharedPreferencesManager tokenSharedPreferencesManager = new TokenSharedPreferencesManager();

            final SharedPreferences preferences = context.getSharedPreferences(KEY_SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);

            // Clear the preferences when no state has been stored yet.
            if(!preferences.contains(KEY_STATE)) {
                // Without KEY_STATE the whole file is cleared, so no other entries are carried
                // into the store built next.
                preferences.edit().clear().apply();
            }

            EncryptedPreferenceStore oaepStorage = new EncryptedPreferenceStore(context, keyStore,
                    BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING, bcRandomMode);

            EncryptedPreferenceStore pkcsStorage = new EncryptedPreferenceStore(context, keyStore, BCSecurityMode.RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING, bcRandomMode);


            // When the PKCS1-mode store gives back the "default_value" sentinel for KEY_STATE, the
            // OAEP-mode store is chosen; any other value keeps the PKCS1-mode store.
            String value = pkcsStorage.getString(KEY_STATE, "default_value");

            if (value.equals("default_value")) {
                tokenSharedPreferencesManager.storage = oaepStorage;
                tokenSharedPreferencesManager.securityMode = BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING;
            } else {
                tokenSharedPreferencesManager.storage = pkcsStorage;
                tokenSharedPreferencesManager.securityMode = BCSecurityMode.RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING;
            }

            tokenSharedPreferencesManager.initialized = true;

            // initialized is set before the instance is published, so later calls return it
            // unchanged.
            instance = tokenSharedPreferencesManager;
        }

        return instance;
    }

    public final void putCards(byte[] transcriptionKey, LinkedList cards) {
        try {
            // The card list is stored as one JSON array string encrypted with transcriptionKey; a
            // storage failure is only logged and the caller is not told.
            storage.putEncryptedString(transcriptionKey, KEY_CARDS, BCTokenJsonUtil.toJsonArray(cards));
        } catch (SecureStorageException ex) {
            BCLog.e(TAG, "Failed to put CARDS to shared preferences!");
        }
    }

    public final void putSalt(byte[] transcriptionKey, byte[] salt) {
        try {
            // Any Exception is caught and only logged; ChangeSecretTask sets session.salt
            // regardless of this outcome.
            storage.putEncrypted(transcriptionKey, KEY_SALT, salt, false);
        } catch (Exception ex) {
            BCLog.e(TAG, "Failed to put SALT to shared preferences!");
        }
    }

    public final byte[] getFingerprintIv() {
        return storage.getBytesSafe(KEY_FINGERPRINT_IV);
    }
}

/*
 * Holds the per-user token SDK state: the secret, salt, JWT, URLs, flags and callback maps, plus
 * the card store and fingerprint controller built in the constructor. Many getters load a value
 * from TokenSharedPreferencesManager on first use and cache it in a field; reset clears those
 * fields so the next read goes back to storage. Methods that need the secret call checkUnlocked
 * first and throw BCTokenSDKLockedException while it is null. setSecret unlocks the session only
 * after the preference store accepts the secret, and clearSession also empties the cards and drops
 * the preference store's keys.
 */
package at.privatra.sdk.token;

import android.content.Context;

import store.CardStore;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

public final class TokenSession {

    public final TokenSharedPreferencesManager storage;

    /**
     * Null means locked: checkUnlocked tests this field, and every encrypted read or write passes
     * it.
     */
    public byte[] secret;
    public byte[] salt;

    public String deviceId;
    public String sdkHost;

    /**
     * The value -1 means the id is not loaded yet, and getNotificationId then reads it from
     * storage.
     */
    public long notificationId;
    public String userId;
    public BCSdkState sdkState;

    public String jwtToken;
    public String portalUrl;
    public String newCardUrl;
    public String webViewUrl;
    public BCUnlockType unlockType;
    public boolean showDefaultCard;
    public boolean showCardSettingsIcon;
    public BCUiSdkConfig uiSdkConfig;
    public String certUuid;
    public boolean useHeaderSignature;

    /**
     * Keyed by a timestamp, which removePendingCallback uses to look up and remove entries.
     */
    public HashMap<Long, MerchantTokenRequest> pendingCallbacks;
    public HashMap<Long, PaymentNotification> notificationCallbacks;
    public HashMap<String, String> cache;

    public ArrayList<String> cardIds;
    public final CardStore cardStore;

    public final TokenFingerprintController fingerprintController;

    public BCLegal legal;

    public int pinLength;
    public int failedUnlockCount;
    public int lastCardIndex;

    public TokenSession(Context context, TokenSharedPreferencesManager storage) {

        this.storage = storage;

        // The card store shares this session's preference storage and starts cleared.
        CardStore tl = new CardStore(3, false);
        tl.storage = storage;
        tl.clear();
        this.cardStore = tl;

        TokenFingerprintController fc = new TokenFingerprintController();
        fc.executor = Executors.newSingleThreadExecutor();
        fc.context = context;
        fc.tokenStorage = storage;
        // Any failure while setting up the key store, key or cipher is swallowed, so the session
        // is still created and the controller assigned.
        if (fc.isFingerprintAvailable()) {
            try {
                fc.keyStore = KeyStore.getInstance("AndroidKeyStore");
                fc.createKeyIfMissing();
                fc.initCipher(1);
            } catch (Exception ignored) {
            }
        }
        this.fingerprintController = fc;

        // reset runs last so that every lazily loaded field starts in its not-loaded state.
        reset();
    }

    public final void checkUnlocked() throws BCTokenSDKLockedException {
        if (secret == null) {
            throw new BCTokenSDKLockedException();
        }
    }

    public final MerchantTokenRequest removePendingCallback(long timestamp) {
        MerchantTokenRequest request = pendingCallbacks.get(timestamp);
        if (request != null) {
            // Each request is handed out at most once; a second call with the same timestamp
            // returns null.
            pendingCallbacks.remove(timestamp);
        }
        return request;
    }

    public final void reset() {
        this.secret = null;
        this.sdkHost = null;
        this.sdkState = null;
        this.salt = null;

        this.jwtToken = null;

        // These -1 values are sentinels; for example, getNotificationId reloads whenever the id is
        // below zero.
        this.notificationId = -1;
        this.failedUnlockCount = -1;
        this.pinLength = -1;

        this.deviceId = null;
        this.userId = null;

        this.pendingCallbacks = new HashMap<>();
        this.notificationCallbacks = new HashMap<>();
        this.cache = new HashMap<>();

        this.portalUrl = null;
        this.newCardUrl = null;
        this.webViewUrl = null;
        this.cardIds = null;
        this.unlockType = BCUnlockType.BCUnlockTypeUnknown;
        this.showDefaultCard = true;
        this.showCardSettingsIcon = true;
        this.uiSdkConfig = null;
        this.legal = null;

        this.lastCardIndex = -1;
    }

    public final void clearSession(boolean cancelFingerprintAuthentication) {

        reset();

        // drop cached cards and cached preference state
        cardStore.clear();

        // Clearing the keys and the unlocked flag locks the encrypted preference store together
        // with the session.
        EncryptedPreferenceStore preferences = storage.storage;
        preferences.unlocked = false;
        preferences.primaryKey = null;
        preferences.secondaryKey = null;
        preferences.ivBytes = null;

        if (cancelFingerprintAuthentication) {
            fingerprintController.cancelAuthentication();
        }
    }

    public final boolean setSecret(byte[] secret, boolean logIn) {
        try {
            // If the store rejects the secret, the method returns false and the session stays
            // locked and unchanged.
            storage.storage.checkUnlocked(secret);
        } catch (SecureStorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Secret validation failed.");
            return false;
        }

        this.secret = secret;
        this.cardStore.secret = secret;

        // On log-in the secret goes to the fingerprint controller for storage; otherwise the
        // controller's fingerprint data is cleared.
        if (logIn) {
            fingerprintController.encryptAndStore(secret);
        } else {
            fingerprintController.clearFingerprintData();
        }

        // reset card ids
        this.cardIds = null;

        return true;
    }

    public final byte[] generateSecret(BCRandomMode randomMode) throws BCTokenSDKLockedException, NoSuchAlgorithmException {
        checkUnlocked();
        byte[] fingerprint = DeviceFingerprint.deviceFingerprint;
        BCTokenSecurePRNG.LinuxPRNGSecureRandom random = new BCTokenSecurePRNG.LinuxPRNGSecureRandom(randomMode);
        // Sixteen bytes from the PRNG in the given mode become the new salt, which is stored with
        // the current secret before the field is set.
        byte[] generatedSalt = new byte[16];
        random.engineNextBytes(generatedSalt);

        // put SALT into shared preferences
        checkUnlocked();
        storage.putSalt(secret, generatedSalt);
        salt = generatedSalt;

        return deriveSecretHash();
    }

    /**
     * Matches on exact string equality via compareTo; false while no barcode was handed out.
     */
    public final boolean containsCardId(String id) {
        if (cardIds == null) {
            return false;
        }
        for (String cardId : cardIds) {
            if (cardId.compareTo(id) == 0) {
                return true;
            }
        }

        return false;
    }

    public final void setNotificationId(long notificationId) throws BCTokenSDKLockedException {
        checkUnlocked();
        // Only a larger id is stored, so the value never goes back: with 5 stored, setting 3 does
        // nothing and setting 7 writes 7.
        if (notificationId > getNotificationId()) {
            // store the id as big-endian bytes
            byte[] encoded = new byte[]{
                    (byte) (notificationId >> 56),
                    (byte) (notificationId >> 48),
                    (byte) (notificationId >> 40),
                    (byte) (notificationId >> 32),
                    (byte) (notificationId >> 24),
                    (byte) (notificationId >> 16),
                    (byte) (notificationId >> 8),
                    (byte) notificationId
            };
            // For example, 258 is stored as 00 00 00 00 00 00 01 02, which getNotificationId reads
            // back with ByteBuffer's default big-endian getLong.
            try {
                storage.storage.putEncrypted(secret, "KEY_NOTIFICATION_ID", encoded, false);
            } catch (Exception e) {
                BCLog.e("BCTokenSharedPreferencesManager", "Failed to put NOTIFICATION ID to shared preferences!");
            }
            this.notificationId = notificationId;
        }
    }

    public final void removeCardId(String id) {
        if (cardIds == null) {
            return;
        }
        String foundId = null;
        for (String cardId : cardIds) {
            if (cardId.compareTo(id) == 0) {
                foundId = cardId;
                break;
            }
        }

        // Only the first equal id is removed.
        if (foundId != null) {
            cardIds.remove(foundId);
        }
    }

    public final void setUseHeaderSignature(boolean enabled) throws BCTokenSDKLockedException {
        checkUnlocked();
        this.useHeaderSignature = enabled;
        try {
            // The flag is stored as one byte, 1 for enabled and 0 for disabled; the field above is
            // set even if this write fails.
            storage.storage.putEncrypted(secret, "KEY_USE_HEADER_SIGNATURE", new byte[]{(byte) (enabled ? 1 : 0)}, false);
        } catch (Exception e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put USE HEADER SIGNATURE to shared preferences!");
        }
    }

    public final void setCertUuid(String certUuid) throws BCTokenSDKLockedException {
        checkUnlocked();
        try {
            this.storage.storage.putEncryptedString(secret, "KEY_CERT_UUID", certUuid);
        } catch (SecureStorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put CERT UUID to shared preferences!");
        }
        this.certUuid = certUuid;
    }

    public final void setJwtToken(String jwtToken) throws BCTokenSDKLockedException {
        checkUnlocked();
        try {
            this.storage.storage.putEncryptedString(secret, "KEY_JWT_TOKEN", jwtToken);
        } catch (SecureStorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put JWT TOKEN to shared preferences!");
        }
        this.jwtToken = jwtToken;
    }

    public final String getJwtToken() throws BCTokenSDKLockedException {
        checkUnlocked();
        // Decrypted once and cached; reset clears the cache, so the next call reads storage again.
        if (jwtToken == null) {
            jwtToken = storage.storage.getDecryptedString("KEY_JWT_TOKEN", secret);
        }
        return jwtToken;
    }

    public final BCLegal getLegal() {
        if (legal == null) {
            BCLegal storedLegal = null;
            String json = storage.storage.getString("KEY_LEGAL", null);
            // A failed parse leaves legal null, so the next call tries storage again instead of
            // caching the failure.
            try {
                storedLegal = BCLegal.fromJson(json);
            } catch (Exception e) {
                BCLog.e("BCTokenSharedPreferencesManager", "Failed to get LEGAL from shared preferences!");
            }
            legal = storedLegal;
        }
        return legal;
    }

    public final String getNewCardUrl() {
        if (newCardUrl == null) {
            // This key, leading space included, matches the one FetchWalletTask writes.
            newCardUrl = storage.storage.getString(" KEY_NEW_CARD_URL", null);
        }
        return newCardUrl;
    }

    public final long getNotificationId() throws BCTokenSDKLockedException {
        checkUnlocked();
        // A missing or unreadable stored id yields 0, which is then cached, so later calls stop
        // reading storage.
        if (notificationId < 0) {
            long storedId = 0L;
            try {
                storedId = ByteBuffer.wrap(storage.storage.getDecryptedBytes("KEY_NOTIFICATION_ID", secret)).getLong();
            } catch (Exception e) {
                BCLog.e("BCTokenSharedPreferences", "Failed to getLong KEY_NOTIFICATION_ID from shared preferences!");
            }
            notificationId = storedId;
        }
        return notificationId;
    }

    public final String getPortalUrl() {
        if (portalUrl == null) {
            portalUrl = storage.storage.getString(" KEY_PORTAL_URL", null);
        }
        return portalUrl;
    }

    public final byte[] deriveSecretHash() throws BCTokenSDKLockedException, NoSuchAlgorithmException {
        checkUnlocked();
        byte[] s = secret;

        checkUnlocked();
        // The salt is loaded once and cached; without a stored salt the method returns null
        // instead of a hash.
        if (salt == null) {
            byte[] storedSalt;
            try {
                storedSalt = storage.storage.getDecryptedBytes("KEY_SALT", secret);
            } catch (Exception e) {
                BCLog.e("BCTokenSharedPreferences", "Failed to getString KEY_SALT from shared preferences!");
                storedSalt = null;
            }
            salt = storedSalt;
        }
        byte[] k = salt;

        byte[] hash = null;
        if (salt != null) {
            // Hashes the salt followed by the secret: update adds the salt, and digest appends the
            // secret and returns 32 bytes.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            digest.update(k);
            hash = digest.digest(s);
        }

        return hash;
    }

    public final BCSdkState getSdkState() {
        if (sdkState == null) {
            // With nothing stored the state defaults to SDK_NEW, while an unknown stored name
            // makes valueOf throw IllegalArgumentException.
            String state = storage.storage.getString("KEY_STATE", BCSdkState.SDK_NEW.name());
            sdkState = state != null ? BCSdkState.valueOf(state) : null;
        }
        return sdkState;
    }

}

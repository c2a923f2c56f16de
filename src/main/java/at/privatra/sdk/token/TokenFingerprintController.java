/*
 * Keeps a secret in token shared preferences, encrypted with an AES key in the Android keystore,
 * and only while biometric authentication is available. createKeyIfMissing makes the key.
 * encryptAndStore sets up the cipher for encryption, saves the cipher's IV, then stores the
 * ciphertext and an active flag. decryptStoredData undoes this with the saved IV. The cipher field
 * is shared, and initCipher replaces it on every call, so an encryption and a decryption on this
 * object must not overlap. cancelAuthentication and clearFingerprintData end the prompt state and
 * remove the stored data.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class TokenFingerprintController {
    private static final String KEY_NAME = "at.privatra.sdk.token.BC_TOKEN_FINGERPRINT";
    private static final String KEY_FINGERPRINT = "KEY_FINGERPRINT";
    private static final String KEY_FINGERPRINT_ACTIVE = "KEY_FINGERPRINT_ACTIVE";
    private static final String KEY_FINGERPRINT_IV = "KEY_FINGERPRINT_IV";
    /**
     * Set to true whenever cancelAuthentication actually cancels a signal or a prompt.
     */
    public boolean cancelled;

    public Context context;
    public TokenSharedPreferencesManager tokenStorage;
    public KeyStore keyStore;
    public Cipher cipher;
    public BiometricPrompt biometricPrompt;
    public CancellationSignal cancellationSignal;

    public ExecutorService executor;
    public FingerprintCallback callback;

    /** Hands the decrypted stored data to the callback, or an error where it cannot be decrypted. */
    static void deliverStoredData(TokenFingerprintController controller, FingerprintCallback callback) {
        byte[] data = decryptStoredData(controller);
        if (data != null) {
            callback.onAuthenticated(data);
        } else {
            callback.onError(new BCTokenFingerprintException("Failed to decrypt stored fingerprint data."));
        }
    }

    /**
     * Returns null unless the active flag is set, biometrics are available, ciphertext is stored
     * and decryption succeeds. Any exception from initCipher or doFinal is logged and also yields
     * null.
     */
    public static byte[] decryptStoredData(TokenFingerprintController controller) {
        byte[] decryptedData = null;
        boolean isFingerprintActive = controller.tokenStorage.storage.getBoolean(KEY_FINGERPRINT_ACTIVE, false);
        if (isFingerprintActive && controller.isFingerprintAvailable()) {
            byte[] storedData = controller.tokenStorage.storage.getBytesSafe(KEY_FINGERPRINT);
            if (storedData != null) {
                try {
                    controller.initCipher(Cipher.DECRYPT_MODE);
                    decryptedData = controller.cipher.doFinal(storedData);
                } catch (Exception e) {
                    Log.e("BCTokenFingerprint", "Failed to encrypt the data with the generated key." + e.getMessage());
                }
            }
        }
        return decryptedData;
    }

    /**
     * Each reference is nulled after cancelling, so a second call does nothing and leaves
     * cancelled unchanged.
     */
    public final void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        if (biometricPrompt != null) {
            cancelled = true;
            biometricPrompt.cancelAuthentication();
            biometricPrompt = null;
        }
    }

    public final void clearFingerprintData() {
        // Any running prompt is cancelled before the stored entries are removed.
        cancelAuthentication();
        // Only the ciphertext and the active flag are removed, each in its own edit.
        tokenStorage.storage.prefs.edit().remove(KEY_FINGERPRINT).apply();
        tokenStorage.storage.prefs.edit().remove(KEY_FINGERPRINT_ACTIVE).apply();
    }

    /**
     * Builds a fresh AES/CBC/PKCS7 cipher, which matches the block mode and padding that
     * createKeyIfMissing gives the key. For decryption it needs the IV returned by
     * getFingerprintIv. For encryption the cipher creates its own IV, so the caller must save it.
     */
    public final void initCipher(int mode) {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // A missing algorithm or padding is not recoverable here, so it becomes an unchecked
            // exception.
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            if (mode == Cipher.DECRYPT_MODE) {
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(tokenStorage.getFingerprintIv()));
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            // a permanently invalidated key is ignored here
            if (!(e instanceof KeyPermanentlyInvalidatedException)) {
                throw new RuntimeException("Failed to init Cipher", e);
            }
        }
    }

    /**
     * PKCS7 pads to whole 16-byte AES blocks, so for example a 20-byte key gives 32 bytes of
     * ciphertext and a 32-byte key gives 48. Nothing happens when biometrics are unavailable.
     */
    public final void encryptAndStore(byte[] apiKey) {
        byte[] encryptedData = null;
        TokenSharedPreferencesManager tokenStorage = this.tokenStorage;

        if (isFingerprintAvailable()) {
            try {
                initCipher(Cipher.ENCRYPT_MODE);
                // The IV is stored before encryption because decryption cannot work without it. If
                // storing it fails, the rethrow reaches the outer catch, encryptedData stays null,
                // and the data is cleared.
                byte[] iv = cipher.getIV();
                try {
                    tokenStorage.storage.putBytes(KEY_FINGERPRINT_IV, iv);
                } catch (Exception e) {
                    BCLog.e("BCTokenSharedPreferencesManager", "Failed to put FINGERPRINT IV to shared preferences!");
                    throw e;
                }
                encryptedData = cipher.doFinal(apiKey);
            } catch (Exception e) {
                Log.e("BCTokenFingerprint", "Failed to encrypt the data with the generated key." + e.getMessage());
            }
            // Only add the key when encrypting is working.
            if (encryptedData != null) {
                try {
                    tokenStorage.storage.putBytes(KEY_FINGERPRINT, encryptedData);
                } catch (Exception e) {
                    BCLog.e("BCTokenSharedPreferencesManager", "Failed to put FINGERPRINT to shared preferences!");
                    // If the ciphertext cannot be stored, everything is cleared, so the active
                    // flag is never set without data.
                    clearFingerprintData();
                    return;
                }
                try {
                    // A failure to set the flag is only logged. decryptStoredData then treats the
                    // data as inactive.
                    tokenStorage.storage.putBoolean(KEY_FINGERPRINT_ACTIVE, true);
                } catch (SecureStorageException e) {
                    BCLog.e("BCTokenSharedPreferencesManager", "Failed to put FINGERPRINT ACTIVE to shared preferences!");
                }
            } else {
                clearFingerprintData();
            }
        }
    }

    /**
     * Loads the keystore and generates the AES key only when no key exists under KEY_NAME. The key
     * does not require user authentication. Every checked failure becomes a RuntimeException.
     */
    public final void createKeyIfMissing() {
        try {
            keyStore.load(null);

            if (keyStore.getKey(KEY_NAME, null) == null) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(false)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build()
                );

                keyGenerator.generateKey();
            }
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException
                | CertificateException | IOException | KeyStoreException | UnrecoverableKeyException e) {
            throw new RuntimeException(e);
        }
    }

    public final boolean isFingerprintAvailable() {
        // Only a BIOMETRIC_SUCCESS result counts as available. Every other status, including
        // having no enrolled biometrics, returns false.
        return BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * After an unlock the cipher is made ready to decrypt the stored secret at the next
     * fingerprint unlock.
     */
    public final void onUnlocked() {
        // The guards skip this when no keystore is set, biometrics are unavailable, or no IV has
        // been saved yet.
        if (keyStore != null && isFingerprintAvailable() && tokenStorage.getFingerprintIv() != null) {
            try {
                initCipher(Cipher.DECRYPT_MODE);
            } catch (RuntimeException e) {
                BCLog.e("BCTokenFingerprint", "Failed to init cipher after unlock.");
            }
        }
    }
}

/*
 * Stores one byte payload encrypted with an AES/CBC key kept in the Android KeyStore and hands it
 * back after a fingerprint scan succeeds. The constructor creates the key under a fixed alias if
 * it is missing and prepares the shared cipher field in encrypt mode. encryptAndStore encrypts
 * data and writes both ciphertext and IV into TokenStorage. authenticate passes the current cipher
 * to FingerprintManager and, on success, decrypts the stored data and hands it to a
 * FingerprintCallback. The cipher, callback, cancellation signal and cancelled flag are instance
 * state shared by these calls, and cancelAuthentication uses the flag so a cancel it starts is not
 * reported as an error.
 */
package at.privatra.sdk.token;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

final class BCTokenFingerprintManager {

    /**
     * KeyStore alias of the AES key; initKey and initCipher must use the same alias so the key
     * generated once is the one found later.
     */
    private static final String BC_TOKEN_FINGERPRINT = "at.privatra.sdk.token.BC_TOKEN_FINGERPRINT";

    private Context context;
    private Cipher cipher;
    private KeyStore keyStore;
    private TokenStorage storage;
    private FingerprintCallback callback;
    /**
     * Non-null only while an authentication is running; it is cleared on error, on success and by
     * cancelAuthentication.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Set by cancelAuthentication so the error the system reports after a cancel does not reach
     * the callback.
     */
    private boolean cancelled;

    protected BCTokenFingerprintManager(Context context, TokenStorage storage) throws BCTokenFingerprintException {

        this.context = context;
        this.storage = storage;

        // Below API 23 no key store or cipher is set up, so cipher stays null and authenticate
        // does nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                initKey();
                initCipher(Cipher.ENCRYPT_MODE);
            } catch (Exception e) {
                // Every failure becomes this exception, including RuntimeExceptions from initKey
                // and initCipher, and the original exception is not attached.
                throw new BCTokenFingerprintException("Failed to initialize fingerprint manager.");
            }
        }
    }

    public interface FingerprintCallback {

        /**
         * Receives the decrypted plaintext that encryptAndStore stored.
         */
        void onAuthenticated(byte[] data);

        /**
         * Receives the system help text, or null when a finger was read but rejected; the scan
         * keeps running in both cases.
         */
        void onFailed(String message);

        /**
         * Called on a system authentication error that was not caused by cancelAuthentication, or
         * when decrypting after a successful scan fails.
         */
        void onError(BCTokenFingerprintException exception);
    }

    @TargetApi(23)
    private void initKey() {

        try {
            // The AndroidKeyStore must be loaded before getKey can be called, so both initKey and
            // initCipher load it first.
            keyStore.load(null);

            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder

            if (keyStore.getKey(BC_TOKEN_FINGERPRINT, null) == null) {
                // A key is generated only when the alias is empty, so an existing key, and the
                // data encrypted with it, stays usable for later instances.
                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                // CBC with PKCS7 padding must match the transformation string built in initCipher,
                // or cipher.init rejects the key.
                keyGenerator.init(new KeyGenParameterSpec.Builder(BC_TOKEN_FINGERPRINT,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(false)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());

                keyGenerator.generateKey();
            }
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | NoSuchProviderException | CertificateException | IOException
                | KeyStoreException | UnrecoverableKeyException e) {
            throw new RuntimeException(e);
        }
    }

    @TargetApi(23)
    private boolean initCipher(int mode) {

        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(BC_TOKEN_FINGERPRINT, null);

            // Decryption needs the IV that encrypt saved with the last ciphertext.
            if (mode == Cipher.DECRYPT_MODE) {

                // loads the IV from the stored data
                byte[] vector = storage.getFingerprintIv();
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(vector));
            } else {
                // No IV is given here, so the provider picks one, and encrypt reads it back with
                // getIV.
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }

            return true;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException
                | InvalidAlgorithmParameterException e) {

            // The fingerprint has been changed or this device is seen as insecure
            if (e instanceof KeyPermanentlyInvalidatedException) {
                return false;
            } else {
                throw new RuntimeException("Failed to init Cipher", e);
            }
        }
    }

    private byte[] encrypt(byte[] data) {
        try {
            initCipher(Cipher.ENCRYPT_MODE);
            // Each encryption overwrites the stored IV, so only the latest ciphertext can be
            // decrypted later.
            storage.setFingerprintIv(cipher.getIV());
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Failures are only logged, and null tells the caller that nothing was encrypted.
            Log.e("BCTokenFingerprint", "Failed to encrypt the data with the generated key." + e.getMessage());
        }
        return null;
    }

    private byte[] decrypt(byte[] data) {
        try {
            initCipher(Cipher.DECRYPT_MODE);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e("BCTokenFingerprint", "Failed to encrypt the data with the generated key." + e.getMessage());
        }
        return null;
    }

    /**
     * True only on API 23 and above, with USE_FINGERPRINT granted, fingerprint hardware present
     * and at least one fingerprint enrolled.
     */
    protected final boolean isFingerprintAvailable() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
            return fingerprintManager != null &&
                    fingerprintManager.isHardwareDetected() &&
                    fingerprintManager.hasEnrolledFingerprints();
        }
        return false;
    }

    protected final boolean hasStoredData() {
        return storage.hasFingerprintData();
    }

    protected final boolean clearStoredData() {
        // Any running scan is cancelled first, so it cannot go on to decrypt data that is being
        // removed.
        cancelAuthentication();
        storage.clearFingerprintData();
        return true;
    }

    protected final void encryptAndStore(byte[] data) {

        // When fingerprints are unavailable nothing is written, and data stored earlier is left as
        // it was.
        if (isFingerprintAvailable()) {
            byte[] encrypted = encrypt(data);
            if (encrypted != null) {
                storage.setFingerprintData(encrypted);
                storage.setFingerprintEnabled(true);
            } else {
                // A failed encryption wipes data stored earlier rather than leaving it in place.
                clearStoredData();
            }
        }
    }

    private byte[] loadStoredData() {
        // Returns null when nothing is stored, fingerprints are unavailable, or decryption fails.
        if (hasStoredData() && isFingerprintAvailable()) {
            byte[] loaded = storage.getFingerprintData();
            if (loaded != null) {
                return decrypt(loaded);
            }
        }
        return null;
    }

    protected final void authenticate(FingerprintCallback callback) {

        // If any check fails the method returns without calling the callback at all.
        if (hasStoredData() && isFingerprintAvailable() && cipher != null) {

            cancellationSignal = new CancellationSignal();
            cancelled = false;
            this.callback = callback;

            FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
            fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), cancellationSignal,
                    0, new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errMsgId, CharSequence errString) {
                            // The scan has ended, so the signal is dropped; cancelled then tells a
                            // user-started cancel apart from a real error.
                            cancellationSignal = null;
                            if (!cancelled) {
                                if (BCTokenFingerprintManager.this.callback != null) {
                                    BCTokenFingerprintManager.this.callback
                                            .onError(new BCTokenFingerprintException(errMsgId, errString.toString()));
                                }
                            }
                        }

                        @Override
                        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                            if (BCTokenFingerprintManager.this.callback != null) {
                                BCTokenFingerprintManager.this.callback.onFailed(helpString.toString());
                            }
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            if (BCTokenFingerprintManager.this.callback != null) {
                                BCTokenFingerprintManager.this.callback.onFailed(null);
                            }
                        }

                        @Override
                        public void onAuthenticationSucceeded(
                                FingerprintManager.AuthenticationResult result) {
                            cancellationSignal = null;
                            if (BCTokenFingerprintManager.this.callback != null) {
                                // loadStoredData re-initialises the shared cipher in decrypt mode,
                                // replacing the cipher that was handed to the CryptoObject.
                                byte[] data = loadStoredData();
                                if (data != null) {
                                    BCTokenFingerprintManager.this.callback.onAuthenticated(data);
                                } else {
                                    BCTokenFingerprintManager.this.callback
                                            .onError(new BCTokenFingerprintException("Failed to decrypt stored fingerprint data."));
                                }
                            }
                        }
                    }, null);
        }
    }

    protected final void cancelAuthentication() {
        if (cancellationSignal != null) {
            // The flag is set before cancel() so the error callback that the cancel triggers sees
            // it.
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}

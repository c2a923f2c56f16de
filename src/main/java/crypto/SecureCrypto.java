/*
 * Static helpers that turn a value into Base64 AES ciphertext and back, and recover the AES key
 * from its RSA-wrapped form. decryptKey gives the SecretKeySpec that encrypt and decrypt take. A
 * value must be decrypted with the same key, mode and IV it was encrypted with.
 */
package crypto;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import at.privatra.sdk.token.BCSecurityMode;
import at.privatra.sdk.token.SecureStorageException;
import at.privatra.sdk.token.TokenStorageException;
import keystore.KeyProvider;

/**
 * The encrypted preferences' AES: entries are AES/CBC (with the store's IV) or AES/ECB by the
 * security mode, Base64 in the preferences. The AES key is stored RSA-wrapped; unwrapped with a
 * secret it becomes SHA-256(key | secret) cut to 128 bits, so entries under the secret can only be
 * read with it.
 */
public final class SecureCrypto {

    /**
     * The class has only static methods and is never instantiated.
     */
    private SecureCrypto() {
    }

    private static Cipher aes(int mode, SecretKeySpec key, BCSecurityMode securityMode, byte[] iv)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        Cipher cipher;
        // Only this mode uses CBC and the IV. Every other mode falls to ECB, where iv is ignored
        // and may be null.
        if (securityMode == BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING) {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, new IvParameterSpec(iv));
        } else {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, key);
        }
        return cipher;
    }

    public static String encrypt(SecretKeySpec key, byte[] value, BCSecurityMode securityMode, byte[] iv)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        // Base64.DEFAULT inserts line breaks into longer output; decrypt reads it back with the
        // same flag.
        return Base64.encodeToString(aes(Cipher.ENCRYPT_MODE, key, securityMode, iv).doFinal(value), Base64.DEFAULT);
    }

    public static byte[] decrypt(SecretKeySpec key, String encrypted, BCSecurityMode securityMode, byte[] iv)
            throws SecureStorageException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        // A missing preference arrives as null and is reported as a storage error rather than a
        // null pointer.
        if (encrypted == null) {
            throw new SecureStorageException("No such entry.");
        }
        return aes(Cipher.DECRYPT_MODE, key, securityMode, iv).doFinal(Base64.decode(encrypted, Base64.DEFAULT));
    }

    /**
     * Unwraps the stored AES key with the provider's private key; with a secret, derives the key of
     * the secret's entries from it.
     */
    public static SecretKeySpec decryptKey(KeyProvider keyProvider, byte[] wrapped, byte[] secret,
            BCSecurityMode securityMode) throws TokenStorageException, IOException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        // The RSA transformation comes from the security mode, so the key must be unwrapped with
        // the mode it was wrapped with.
        Cipher cipher = Cipher.getInstance(securityMode.getRSATransformation());
        cipher.init(Cipher.DECRYPT_MODE, keyProvider.getPrivateKey());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The wrapped bytes are streamed through the cipher in reads of up to 256 bytes until the
        // stream ends.
        CipherInputStream in = new CipherInputStream(new ByteArrayInputStream(wrapped), cipher);
        try {
            byte[] buffer = new byte[256];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closed in finally so a failed read still releases the cipher stream.
            in.close();
        }
        byte[] key = out.toByteArray();
        if (secret != null) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(key);
            // The digest covers the unwrapped key and then the secret. Its 32 bytes are cut to the
            // first 16, giving an AES-128 key, so another secret gives another key.
            key = Arrays.copyOf(digest.digest(secret), 16);
        }
        return new SecretKeySpec(key, "AES");
    }
}

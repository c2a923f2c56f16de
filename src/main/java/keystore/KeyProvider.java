package keystore;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;

import at.privatra.sdk.token.TokenStorageException;

/**
 * A key pair of the token SDK in the Android keystore, created on first use: an EC P-256 signing
 * key for an alias ending in "_EC", otherwise RSA 2048 (for signing/TLS when {@code signing},
 * for wrapping the preference key when not). Also installs the CA certificates and the client
 * certificate the server signed.
 */
public class KeyProvider {

    public static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    public static final String CLIENT_CERTIFICATE_ALIAS = "at.privatra.sdk.token.BC_TOKEN_X-SIGNED";
    public static final String ROOT_CA_ALIAS = "at.privatra.sdk.token.BC_TOKEN_ROOT_CA";
    public static final String INTERMEDIATE_CA_ALIAS = "at.privatra.sdk.token.BC_TOKEN_INTERMEDIATE_CA";

    public final String alias;

    public KeyProvider(Context context, String alias, boolean signing) throws TokenStorageException {
        this.alias = alias;
        try {
            KeyStore keyStore = load();
            if (!keyStore.containsAlias(alias)) {
                if (alias.endsWith("_EC")) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEY_STORE);
                    generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .build());
                    generator.generateKeyPair();
                } else {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);
                    KeyGenParameterSpec.Builder spec = signing
                            ? new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1,
                                            KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                            : new KeyGenParameterSpec.Builder(alias,
                                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                    .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP,
                                            KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
                    generator.initialize(spec.setKeySize(2048).build());
                    generator.generateKeyPair();
                }
            }
        } catch (Exception e) {
            throw new TokenStorageException("Token SDK: Failed to create key " + alias + ".", e);
        }
    }

    private static KeyStore load() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        return keyStore;
    }

    /**
     * True when the keystore holds an entry under the alias; false also when it cannot be read.
     */
    public static boolean hasKey(String alias) {
        try {
            return load().containsAlias(alias);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Installs the root and intermediate CA certificates (PEM or DER) as trusted entries, which
     * the HTTPS and socket connections trust besides the platform's CAs.
     */
    public static void loadCertificates(InputStream rootCa, InputStream intermediateCa) throws TokenStorageException {
        try {
            KeyStore keyStore = load();
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            keyStore.setCertificateEntry(ROOT_CA_ALIAS, factory.generateCertificate(rootCa));
            keyStore.setCertificateEntry(INTERMEDIATE_CA_ALIAS, factory.generateCertificate(intermediateCa));
        } catch (Exception e) {
            throw new TokenStorageException("Token SDK: Failed to install CA certificates.", e);
        } finally {
            try {
                rootCa.close();
                intermediateCa.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Stores the client certificate (PEM) the server signed for the SDK's HTTPS key.
     */
    public static void storeCertificate(String pem) throws TokenStorageException {
        try {
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
            load().setCertificateEntry(CLIENT_CERTIFICATE_ALIAS, certificate);
        } catch (Exception e) {
            throw new TokenStorageException("Token SDK: Failed to store certificate.", e);
        }
    }

    public PublicKey getPublicKey() throws TokenStorageException {
        try {
            return load().getCertificate(alias).getPublicKey();
        } catch (Exception e) {
            throw new TokenStorageException("Token SDK: Failed to get public key " + alias + ".", e);
        }
    }

    public PrivateKey getPrivateKey() throws TokenStorageException {
        try {
            return (PrivateKey) load().getKey(alias, null);
        } catch (Exception e) {
            throw new TokenStorageException("Token SDK: Failed to get private key " + alias + ".", e);
        }
    }

    /**
     * True for an EC key.
     */
    public boolean usesEcdsa() {
        try {
            return KeyProperties.KEY_ALGORITHM_EC.equals(getPublicKey().getAlgorithm());
        } catch (TokenStorageException e) {
            return false;
        }
    }

    /**
     * True once the HTTPS key is the EC signing key (the RSA key of older installs is migrated).
     */
    public boolean isConfigured() {
        return usesEcdsa();
    }
}

/*
 * Registers under the name "AndroidKeyStore" a key store service and key generators that share one
 * in-memory PKCS12 store. A generator keeps the alias from the KeyGenParameterSpec it is
 * initialized with, then makes a real key and writes it into the shared store under that alias.
 * The key store service forwards every read and write to that store, so generated keys are found
 * through KeyStore.getInstance("AndroidKeyStore"). install() must run before any lookup, and it
 * empties the store each time.
 */
package at.privatra.sdk.token

import android.security.keystore.KeyGenParameterSpec
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Test stand-in for the device's "AndroidKeyStore" (Robolectric has none): an in-memory key store
 * and RSA/EC key pair generators that take a KeyGenParameterSpec and store the pair under its alias
 * with a self-signed certificate, as the device does; likewise an AES key generator.
 */
object FakeAndroidKeyStore {
    /**
     * Every key entry in the backing store is protected by this one password, whatever password
     * callers pass.
     */
    private val password = "test".toCharArray()
    /**
     * Loading with a null stream gives an empty store, which lives as long as the object until
     * install clears it.
     */
    val store: KeyStore = KeyStore.getInstance("PKCS12").apply { load(null, password) }

    fun install() {
        // Removing comes first because addProvider ignores a name that is already installed.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "test key store") {
            init {
                // Services are named by class and created by reflection, so each listed class
                // needs a public no-argument constructor.
                put("KeyStore.AndroidKeyStore", Spi::class.java.name)
                put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
                put("KeyPairGenerator.EC", EcGenerator::class.java.name)
                put("KeyGenerator.AES", AesGenerator::class.java.name)
            }
        })
        // Aliases are copied into a list before deleting, so the store is not changed while its
        // enumeration is read.
        store.aliases().toList().forEach { store.deleteEntry(it) }
    }

    class Spi : KeyStoreSpi() {
        /**
         * The caller's password is ignored in favour of the fixed one that key entries are stored
         * under.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = store.getKey(alias, FakeAndroidKeyStore.password)
        // the device's key store hands out its entries without a password
        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            store.getEntry(alias, if (store.isKeyEntry(alias)) KeyStore.PasswordProtection(FakeAndroidKeyStore.password) else null)

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = store.getCertificateChain(alias)
        override fun engineGetCertificate(alias: String): Certificate? = store.getCertificate(alias)
        override fun engineGetCreationDate(alias: String): Date? = store.getCreationDate(alias)
        /**
         * Keys are re-stored under the fixed password so the getters can read them back.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            store.setKeyEntry(alias, key, FakeAndroidKeyStore.password, chain)
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            store.setKeyEntry(alias, key, chain)
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = store.setCertificateEntry(alias, cert)
        override fun engineDeleteEntry(alias: String) = store.deleteEntry(alias)
        override fun engineAliases(): Enumeration<String> = store.aliases()
        override fun engineContainsAlias(alias: String): Boolean = store.containsAlias(alias)
        override fun engineSize(): Int = store.size()
        override fun engineIsKeyEntry(alias: String): Boolean = store.isKeyEntry(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = store.isCertificateEntry(alias)
        override fun engineGetCertificateAlias(cert: Certificate): String? = store.getCertificateAlias(cert)
        /**
         * Storing and loading do nothing, so a KeyStore.load(null) by code under test keeps the
         * entries already written.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /**
     * algorithm names the real generator to use, and signature names the algorithm that signs the
     * certificate.
     */
    abstract class Generator(private val algorithm: String, private val signature: String) : KeyPairGeneratorSpi() {
        private var alias: String? = null

        /**
         * Key sizes are ignored, because generateKeyPair picks its own.
         */
        override fun initialize(keysize: Int, random: SecureRandom?) {}

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any other parameter type fails with ClassCastException, and only the alias is taken
            // from the spec.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun generateKeyPair(): KeyPair {
            // EC pairs get 256 bits and every other algorithm gets 2048.
            val pair = KeyPairGenerator.getInstance(algorithm).apply { initialize(if (algorithm == "EC") 256 else 2048) }
                .generateKeyPair()
            // Issuer and subject share this name, so the certificate is self-signed.
            val name = X500Name("CN=$alias")
            // The certificate has serial number 1 and is valid from now for 86400000 ms, that is
            // 24 hours.
            val holder = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86400000L), name, pair.public)
                .build(JcaContentSignerBuilder(signature).build(pair.private))
            // The one-certificate chain lets getCertificate(alias) return the public key.
            store.setKeyEntry(alias, pair.private, password, arrayOf(JcaX509CertificateConverter().getCertificate(holder)))
            return pair
        }
    }

    class RsaGenerator : Generator("RSA", "SHA256withRSA")
    class EcGenerator : Generator("EC", "SHA256withECDSA")

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null

        override fun engineInit(random: SecureRandom?) {}
        /**
         * The requested size is ignored, and keys are always 256 bits.
         */
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun engineGenerateKey(): SecretKey {
            val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            store.setKeyEntry(alias, key, password, null)
            return key
        }
    }
}

/*
 * Builds a PEM-encoded PKCS#10 certificate signing request for the key pair held by a KeyProvider.
 * A subject DN is first made from random characters plus a fresh UUID. It is then replaced by the
 * subject of the certificate stored under a fixed alias in the AndroidKeyStore when that lookup
 * succeeds. The request is signed with the provider's private key using SHA256withECDSA or
 * SHA256withRSA, wrapped as a CERTIFICATE REQUEST PEM block and returned as text.
 */
package at.privatra.sdk.token;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import keystore.KeyProvider;

public abstract class CertificateRequestUtil {

    public static final char[] CHARSET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456879@$%^&*()!{}[]".toCharArray();

    public static String buildCsr(final KeyProvider keyStore) throws OperatorCreationException, TokenStorageException,
            IOException {

        final SecureRandom seedRandom = new SecureRandom();
        final Random random = new Random();

        final String deviceId = UUID.randomUUID().toString();

        // A UUID string is 36 characters, so the prefix gets 64 - (36 + 3) = 25 characters, and
        // the whole DN string "CN=" + prefix + UUID comes to 3 + 25 + 36 = 64 characters.
        final int subjectLength = 64 - (deviceId.length() + 3);
        StringBuilder subject = new StringBuilder(subjectLength);

        for (int i = 0; i < subjectLength; i++) {
            // The plain Random is reseeded from SecureRandom before characters 0, 10 and 20, so
            // each run of up to ten characters comes from a fresh seed.
            if (i % 10 == 0) {
                random.setSeed(seedRandom.nextLong());
            }

            int index = random.nextInt(CHARSET.length);
            subject.append(CHARSET[index]);
        }

        // Construct the X500Principal from a random prefix and the device id.
        X500Principal principal = new X500Principal(StringUtil.format("CN=", subject.toString(), deviceId));

        try {
            try {
                // Reuse the subject DN of the existing signing certificate.
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                // AndroidKeyStore takes no stream or password, so load(null) only initialises it.
                ks.load(null);

                final String entrySignedCertificate = "at.privatra.sdk.token.BC_TOKEN_X-SIGNED";

                X509Certificate signCert = (X509Certificate) ks.getCertificate(entrySignedCertificate);
                // If the alias is absent, getCertificate returns null and this line throws. Like
                // any other failure in this block, that ends in the outer catch and leaves the
                // generated principal in place.
                principal = (X500Principal) signCert.getSubjectDN();

            } catch (Exception ex) {
                throw new TokenStorageException("Token SDK: Failed to get subject DN.", ex);
            }
        } catch (Exception ex) {
            // Ignore; the generated principal is used.
        }

        PublicKey publicKey = keyStore.getPublicKey();

        // Generate the Java class for building the CSR.
        PKCS10CertificationRequestBuilder csrBuilder = new JcaPKCS10CertificationRequestBuilder(principal,
                publicKey);

        // Define algorithm for content signer.
        String algorithm = "SHA256withRSA";
        // The signature algorithm has to match the key type the provider holds for the content
        // signer to accept its private key.
        if (keyStore.usesEcdsa()) {
            algorithm = "SHA256withECDSA";
        }

        // The actual CSR.
        PKCS10CertificationRequest csr = csrBuilder.build(
                new JcaContentSignerBuilder(algorithm).build(keyStore.getPrivateKey()));

        // Create the PEM container class and pass the CSR.
        PemObject pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());

        // Use a string writer and a JcaPEMWriter to finally build the CSR.
        StringWriter sw = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(sw);
        pemWriter.writeObject(pemObject);
        // Closing the PEM writer flushes the encoded block into the StringWriter before its text
        // is read.
        pemWriter.close();
        sw.close();

        String sCSR = sw.toString();

        BCLog.d("BCTokenHttpsCertificateUtil", "CSR base64: " + sCSR);

        return sCSR;
    }
}

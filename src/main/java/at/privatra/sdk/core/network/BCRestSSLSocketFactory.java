/*
 * Builds the TLS objects the REST client uses for secure requests, optionally with a client
 * certificate. Given a BCRestRequestCertificateSpec, getSSLContext and getSSLSocketFactory load
 * its certificate and private key by alias from the Android key store and wrap them in a
 * ClientCertificateKeyManager; without one they log and use no key managers. getTrustManager
 * returns the platform's default X509 trust manager, and the class holds no state, so each call
 * reloads the key store.
 */
package at.privatra.sdk.core.network;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import httpclient.ClientCertificateKeyManager;
import httpclient.ClientSSLSocketFactory;

import app.messages.LogUtil;

public class BCRestSSLSocketFactory {

	/**
	 * Loads the default {@link SSLSocketFactory}.
	 * 
	 * @return {@link SSLSocketFactory}
	 * @throws Exception
	 */
	public SSLSocketFactory getDefaultSSLSocketFactory()
			throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {

		// A null key manager array is passed, so no client certificate is configured here.
		ClientSSLSocketFactory sslf = new ClientSSLSocketFactory(null);

		return sslf;
	}

	/**
	 * Loads an {@link SSLContext} depending on the given
	 * {@link BCRestRequestCertificateSpec}
	 * 
	 * @param certificateSpec
	 * @return {@link SSLContext}
	 * @throws Exception
	 */
	public SSLContext getSSLContext(BCRestRequestCertificateSpec certificateSpec) throws CertificateException,
			UnrecoverableKeyException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, IOException {

		// The protocol is fixed to TLSv1.2; getInstance throws NoSuchAlgorithmException where the
		// platform lacks it.
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");

		KeyManager[] kms = null;
		if (certificateSpec == null) {
			LogUtil.log("BCRestSSLSocketFactory", "No client certificate set.");
		} else {
			// AndroidKeyStore is loaded with a null parameter because its entries live in the
			// platform store, not in a stream.
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			X509Certificate x509Certificate = (X509Certificate) ks
					.getCertificate(certificateSpec.getClientCertificateAlias());
			// Android key store keys take no password, hence null; getCertificate and getKey
			// return null for an unknown alias, and that null is passed on to the key manager.
			PrivateKey privateKey = (PrivateKey) ks.getKey(certificateSpec.getClientCertificatePrivateKeyAlias(), null);
			ClientCertificateKeyManager keyManager = new ClientCertificateKeyManager(certificateSpec, x509Certificate,
					privateKey);
			kms = new KeyManager[] { keyManager };
			LogUtil.log("BCRestSSLSocketFactory", "Loaded client certificate.");
		}

		// Null trust managers and a null SecureRandom make the context use the installed
		// providers' defaults; a null kms does the same for key managers.
		ctx.init(kms, null, null);
		return ctx;
	}

	/**
	 * Loads an {@link SSLSocketFactory} depending on the given
	 * {@link BCRestRequestCertificateSpec}
	 * 
	 * @param certificateSpec
	 * @return {@link SSLSocketFactory}
	 * @throws Exception
	 */
	public SSLSocketFactory getSSLSocketFactory(BCRestRequestCertificateSpec certificateSpec)
			throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, IOException {

		// Same key store lookup as getSSLContext; keep both in step when changing how the
		// certificate is found.
		KeyManager[] kms = null;
		if (certificateSpec == null) {
			LogUtil.log("BCRestSSLSocketFactory", "No client certificate set.");
		} else {
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			X509Certificate x509Certificate = (X509Certificate) ks
					.getCertificate(certificateSpec.getClientCertificateAlias());
			PrivateKey privateKey = (PrivateKey) ks.getKey(certificateSpec.getClientCertificatePrivateKeyAlias(), null);
			ClientCertificateKeyManager keyManager = new ClientCertificateKeyManager(certificateSpec, x509Certificate,
					privateKey);
			kms = new KeyManager[] { keyManager };
			LogUtil.log("BCRestSSLSocketFactory", "Loaded client certificate.");
		}

		ClientSSLSocketFactory sslf = new ClientSSLSocketFactory(kms);

		return sslf;
	}

	/**
	 * Returns the x509 trust manager.
	 * 
	 * @return {@link X509TrustManager}
	 */
	public X509TrustManager getTrustManager()
			throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {

		X509TrustManager trustManager = null;

		String alg = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(alg);
		// The cast selects the init(KeyStore) overload, and a null key store makes the factory use
		// the system's default trust anchors.
		tmf.init((KeyStore) null);
		TrustManager[] tms = tmf.getTrustManagers();

		// Only the first trust manager is returned, cast to X509TrustManager; an empty array gives
		// null.
		if (tms != null && tms.length > 0) {
			trustManager = (X509TrustManager) tms[0];
		}

		return trustManager;
	}
}

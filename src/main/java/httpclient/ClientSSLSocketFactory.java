/*
 * Builds one TLS SSLContext from the caller's key managers and a composite trust manager, then
 * hands every socket call to that context's factory. The trust manager is assembled once per
 * factory. The platform's default trust comes first. When the Android keystore holds CA
 * certificates as trusted entries, a second manager covers a copy of just those. A server chain
 * passes when either manager accepts it; client chains are checked by the platform manager alone.
 */
package httpclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import keystore.KeyProvider;

/**
 * TLS socket factory presenting the given key managers (the client certificate, or none). It
 * trusts the platform's CAs and the CA certificates installed as trusted entries in the Android
 * keystore.
 */
public class ClientSSLSocketFactory extends SSLSocketFactory {

	public final SSLSocketFactory delegate;

	public ClientSSLSocketFactory(KeyManager[] keyManagers) throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, CertificateException, IOException {
		SSLContext context = SSLContext.getInstance("TLS");
		// A null SecureRandom lets the context use its default randomness source; the one trust
		// manager given is the composite built by trustManager().
		context.init(keyManagers, new TrustManager[] { trustManager() }, null);
		this.delegate = context.getSocketFactory();
	}

	private static X509TrustManager fromStore(KeyStore store) throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		// Thrown from fromStore(null), this leaves the constructor; thrown for the installed CAs,
		// it is caught in trustManager(), which then keeps the platform trust alone.
		throw new KeyStoreException("No X509TrustManager");
	}

	/**
	 * The platform trust first; the installed CAs when the platform rejects the chain.
	 */
	private static X509TrustManager trustManager() throws NoSuchAlgorithmException, KeyStoreException {
		final List<X509TrustManager> managers = new ArrayList<>();
		// fromStore(null) yields the platform's default anchors; it sits at index 0, which
		// checkClientTrusted relies on.
		managers.add(fromStore(null));
		try {
			KeyStore androidStore = KeyStore.getInstance(KeyProvider.ANDROID_KEY_STORE);
			androidStore.load(null);
			KeyStore installed = KeyStore.getInstance(KeyStore.getDefaultType());
			// An empty in-memory store of the default type, so only the copied CA entries, and
			// none of the keystore's other entries, reach the second manager.
			installed.load(null, null);
			Enumeration<String> aliases = androidStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// CA certificates only (basic constraints CA:true); the client's own certificate is no anchor
				if (androidStore.isCertificateEntry(alias)
						&& ((X509Certificate) androidStore.getCertificate(alias)).getBasicConstraints() >= 0) {
					// getBasicConstraints returns -1 for a non-CA certificate and a path length of
					// 0 or more for a CA, which is what the test above keys on.
					installed.setCertificateEntry(alias, androidStore.getCertificate(alias));
				}
			}
			// With no CA entries copied, no second manager is added, so an empty store never
			// becomes a trust source.
			if (installed.size() > 0) {
				managers.add(fromStore(installed));
			}
		} catch (GeneralSecurityException | IOException e) {
			// no Android keystore: the platform trust alone
		}
		return new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				// Client chains are checked against the platform anchors only; the installed CAs
				// play no part.
				managers.get(0).checkClientTrusted(chain, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				// For example, a chain rooted in an installed CA fails the platform manager, is
				// kept as last, then passes the second manager and returns; if both reject it, the
				// second's exception is thrown, and last is always set because the list is never
				// empty.
				CertificateException last = null;
				for (X509TrustManager manager : managers) {
					try {
						manager.checkServerTrusted(chain, authType);
						return;
					} catch (CertificateException e) {
						last = e;
					}
				}
				throw last;
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				// The union of the managers' issuers in list order; a CA present in both appears
				// twice.
				List<X509Certificate> issuers = new ArrayList<>();
				for (X509TrustManager manager : managers) {
					for (X509Certificate c : manager.getAcceptedIssuers()) {
						issuers.add(c);
					}
				}
				return issuers.toArray(new X509Certificate[0]);
			}
		};
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return delegate.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return delegate.createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return delegate.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return delegate.createSocket(address, port, localAddress, localPort);
	}
}

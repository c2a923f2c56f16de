package httpclient;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import at.privatra.sdk.core.network.BCRestRequestCertificateSpec;

/**
 * Offers one client certificate and its private key (loaded from the Android keystore under the
 * aliases of a {@link BCRestRequestCertificateSpec}) to the TLS handshake.
 */
public class ClientCertificateKeyManager extends X509ExtendedKeyManager {

	public final BCRestRequestCertificateSpec certificateSpec;
	public final X509Certificate certificate;
	public final PrivateKey privateKey;

	public ClientCertificateKeyManager(BCRestRequestCertificateSpec certificateSpec, X509Certificate certificate,
			PrivateKey privateKey) {
		this.certificateSpec = certificateSpec;
		this.certificate = certificate;
		this.privateKey = privateKey;
	}

	private String alias() {
		// Without a certificate or key nothing is offered, and the handshake goes on without one.
		return certificate == null || privateKey == null ? null : certificateSpec.getClientCertificateAlias();
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		String alias = alias();
		return alias == null ? null : new String[] { alias };
	}

	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		return alias();
	}

	@Override
	public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
		return alias();
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return alias != null && alias.equals(alias()) ? new X509Certificate[] { certificate } : null;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return alias != null && alias.equals(alias()) ? privateKey : null;
	}
}

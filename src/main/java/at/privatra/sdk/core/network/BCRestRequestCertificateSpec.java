package at.privatra.sdk.core.network;

/**
 * Names the client certificate and its private key in the Android keystore, used for TLS client
 * authentication of a {@link BCRestRequest}.
 */
public class BCRestRequestCertificateSpec {

	public final String clientCertificateAlias;
	public final String clientCertificatePrivateKeyAlias;

	public BCRestRequestCertificateSpec(String clientCertificateAlias, String clientCertificatePrivateKeyAlias) {
		this.clientCertificateAlias = clientCertificateAlias;
		this.clientCertificatePrivateKeyAlias = clientCertificatePrivateKeyAlias;
	}

	public String getClientCertificateAlias() {
		return clientCertificateAlias;
	}

	public String getClientCertificatePrivateKeyAlias() {
		return clientCertificatePrivateKeyAlias;
	}
}

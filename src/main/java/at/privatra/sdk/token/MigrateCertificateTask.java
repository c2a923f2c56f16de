/*
 * Moves the SDK to a client certificate for a new EC key when the current HTTPS key store is not
 * configured, then refreshes the header-signature setting. Migration creates a key under the alias
 * BC_TOKEN_HTTPS_EC and sends its CSR through rotateKey. It fetches the issued certificate by the
 * returned reference and, once the certificate is stored, points the manager's key store,
 * certificate spec and WebSocket settings at the new alias. Any exception deletes that alias from
 * AndroidKeyStore, so no half-made key is left. The task reports to no callback.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestRequestCertificateSpec;

import java.security.KeyStore;

import keystore.KeyProvider;

public final class MigrateCertificateTask extends BCBackgroundTask<Void, Void, Void> {

    public final TokenManagerCore manager;

    public MigrateCertificateTask(TokenManagerCore manager) {
        this.manager = manager;
    }

    @Override
    public final Void handleBackground(Void[] input) throws BCTokenSDKLockedException {
        if (!manager.httpsKeyStore.isConfigured()) {
            try {
                // request a client certificate for a new EC key
                KeyProvider newKeyProvider = new KeyProvider(manager.context, "at.privatra.sdk.token.BC_TOKEN_HTTPS_EC", true);
                KeyProvider.loadCertificates(manager.context.getResources().openRawResource(R.raw.privatra_root_ca_cert), manager.context.getResources().openRawResource(R.raw.privatra_intermediate_ca_cert));

                // Requests made during migration go out unsigned. The block further down restores
                // the setting from the server's security mode.
                manager.session.setUseHeaderSignature(false);
                String migratedCertUuid = manager.httpClient.rotateKey(manager.session.getJwtToken(), CertificateRequestUtil.buildCsr(newKeyProvider)).reference;
                String newCertificatePem = manager.httpClient.fetchCertificate(manager.session.getJwtToken(), migratedCertUuid).cert;
                // With a null certificate nothing is switched and no error is raised. The manager
                // keeps its old key store.
                if (newCertificatePem != null) {
                    KeyProvider.storeCertificate(newCertificatePem);

                    manager.session.setCertUuid(migratedCertUuid);

                    manager.httpsKeyStore = newKeyProvider;
                    manager.httpClient.certificateSpec = new BCRestRequestCertificateSpec("at.privatra.sdk.token.BC_TOKEN_X-SIGNED",
                            "at.privatra.sdk.token.BC_TOKEN_HTTPS_EC");
                    manager.webSocketManager.setClientCertificateSpec("at.privatra.sdk.token.BC_TOKEN_X-SIGNED", "at.privatra.sdk.token.BC_TOKEN_HTTPS_EC");
                    // The socket is dropped only after the new certificate spec is set on the
                    // WebSocket manager.
                    manager.webSocketManager.disconnect(true);

                    BCLog.d("BCTokenManager", "Certificate successfully migrated.");
                }
            } catch (Exception e) {
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    keyStore.deleteEntry("at.privatra.sdk.token.BC_TOKEN_HTTPS_EC");
                } catch (Exception ee) {
                    // do nothing
                }
                BCLog.e("BCTokenManager", "Failed to migrate certificate.");
            }
        }

        // Runs whether or not migration took place. If the security mode cannot be fetched, header
        // signatures are turned off.
        if (manager.httpsKeyStore.isConfigured()) {
            try {
                BCTokenDtoSecurityMode securityMode = manager.httpClient.fetchSecurityMode(manager.session.getJwtToken());
                manager.session.setUseHeaderSignature(securityMode.isSignature());
            } catch (Exception e) {
                manager.session.setUseHeaderSignature(false);
            }
        }

        return null;
    }

    @Override
    public final void handleResult(Void result) {
        // nothing here
    }

    @Override
    public final void handleError(Exception e) {
        BCLog.e("BCTokenManager", e.getMessage());
    }

}

/*
 * Registers this device as a client and sets up its wallet in one background run. It posts a CSR
 * and the anonymous host user id to clients and takes the JWT and cert_uuid from the reply. It
 * then stores the unlock token, PIN length, secret and sdkHost, fetches and stores the issued
 * certificate, and posts a newly generated secret to wallet, adding a migration code when one was
 * given. The reply's reference and cert become the device id and active user id, the state becomes
 * SDK_REGISTERED and the WebSocket is connected. On failure all stored session data is wiped.
 */
package at.privatra.sdk.token;

import android.text.TextUtils;
import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;
import org.bouncycastle.operator.OperatorCreationException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;

import keystore.KeyProvider;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegisterClientTask extends BCBackgroundTask<Void, Void, Boolean> {

    public final TokenManagerCore manager;
    public final String anonHostUserId;
    public final byte[] unlockToken;
    public final boolean pinFlag;
    public final String sdkHost;
    public final BCTokenManager.BCTokenResultCallback<Boolean> callback;
    /**
     * When non-null, the wallet request also carries these bytes as migration_code.
     */
    public final byte[] migrationCode;

    public RegisterClientTask(TokenManagerCore manager, String anonHostUserId, byte[] unlockToken, boolean pinFlag, String sdkHost, byte[] migrationCode, BCTokenManager.BCTokenResultCallback<Boolean> callback) {
        this.manager = manager;
        this.anonHostUserId = anonHostUserId;
        this.unlockToken = unlockToken;
        this.pinFlag = pinFlag;
        this.sdkHost = sdkHost;
        this.migrationCode = migrationCode;
        this.callback = callback;
    }

    @Override
    public final Boolean handleBackground(Void[] input) throws BCRestHttpRequestException, BCTokenInternalException, BCTokenSDKLockedException, OperatorCreationException, TokenStorageException, SecureStorageException, IOException, NoSuchAlgorithmException, JSONException {
        TokenHttpClient httpClient = manager.httpClient;
        // The CSR is built from the key store the manager holds now. The certificate issued for it
        // is stored further down.
        String csr = CertificateRequestUtil.buildCsr(manager.httpsKeyStore);
        boolean signed = httpClient.isHeaderSignatureEnabled();
        // This call uses resolveBaseUrl instead of resolveHost and sends an empty JWT with no
        // certificate spec, because the JWT only arrives in this response.
        httpClient.applyRootUrl(httpClient.resolveBaseUrl());
        LinkedHashMap<String, Object> clientBody = new LinkedHashMap<>();
        clientBody.put("csr", csr);
        // A null or empty id is sent as an empty string, so the key is always in the body.
        clientBody.put("anon_host_user_id", TextUtils.isEmpty(anonHostUserId) ? "" : anonHostUserId);
        BCRestRequestMethod clientMethod = BCRestRequestMethod.POST;
        BCRestRequest createClientRequest = new BCRestRequest("clients", clientMethod,
                httpClient.buildHeaders(signed, "", clientMethod.name(), "clients", clientBody), clientBody);
        BCRestResponse createClientResponse = httpClient.restTemplate.requestSecureSync(createClientRequest);
        TokenHttpClient.checkResponse(createClientResponse);

        String certUuid = null;
        String jwt = null;

        // The first X-JWT header value takes precedence. The body's jwt field is read only when
        // that header is missing. If neither source has a JWT, jwt stays null and is stored as
        // null.
        List<String> jwtList = createClientResponse.getResponseHeaderEntry("X-JWT");
        if (jwtList != null) {
            jwt = jwtList.get(0);
        } else if (createClientResponse.getResponseBody() != null) {
            JSONObject jsonResponse = new JSONObject(createClientResponse.getResponseBody());
            if (!jsonResponse.isNull("jwt")) {
                jwt = jsonResponse.getString("jwt");
            }
        }

        // The body is parsed a second time for cert_uuid. A null body leaves certUuid null, and
        // that null then goes to setCertUuid and fetchCertificate.
        if (createClientResponse.getResponseBody() != null) {
            JSONObject jsonResponse = new JSONObject(createClientResponse.getResponseBody());
            if (!jsonResponse.isNull("cert_uuid")) {
                certUuid = jsonResponse.getString("cert_uuid");
            }
            if (!jsonResponse.isNull("sdk_host_verification")) {
                jsonResponse.getString("sdk_host_verification");
            }
            if (!jsonResponse.isNull("cert")) {
                jsonResponse.getString("cert");
            }
        }

        // Save the unlock token
        EncryptedPreferenceStore preferences = manager.secureStorage.storage;
        // An unlock token that is already stored stops registration with BCTokenSDKLockedException
        // before anything is overwritten. handleError then clears these preferences, including
        // that token.
        if (preferences.prefs.contains("KEY_UNLOCK_TOKEN")) {
            throw new BCTokenSDKLockedException();
        }
        preferences.putEncryptedString(unlockToken, "KEY_UNLOCK_TOKEN", "PRIVATRA_SDK_SHARED_PREFERENCES");
        // The stored PIN length is the unlock token's byte length: a 6-byte token stores 6. A
        // failed write is only logged.
        int pinLength = unlockToken.length;
        try {
            preferences.putInt(pinLength, "KEY_PIN_LENGTH");
        } catch (SecureStorageException ex) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put PIN LENGTH to shared preferences!");
        }

        // set Secret & pinFlag
        manager.session.setSecret(unlockToken, pinFlag);

        // set sdkHost as identifier for secure and channel requests
        TokenSession session = manager.session;
        // checkUnlocked runs after setSecret, so the secret just set becomes the encryption key
        // for KEY_SDK_HOST.
        session.checkUnlocked();
        byte[] encryptionKey = session.secret;
        TokenSharedPreferencesManager storage = session.storage;
        try {
            // A failed write is only logged. sdkHost is still set in memory below.
            storage.storage.putEncryptedString(encryptionKey, "KEY_SDK_HOST", sdkHost);
        } catch (SecureStorageException ex) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put SDK HOST to shared preferences!");
        }
        session.sdkHost = sdkHost;

        // Set jwt from response
        manager.session.setJwtToken(jwt);
        manager.session.setCertUuid(certUuid);

        // The certificate is fetched with the JWT and cert_uuid just stored. A null PEM aborts
        // with BCTokenInternalException, which goes to handleError.
        String newCertificatePem = manager.httpClient.fetchCertificate(manager.session.getJwtToken(), certUuid).cert;

        if (newCertificatePem == null) {
            throw new BCTokenInternalException();
        }

        KeyProvider.storeCertificate(newCertificatePem);

        // Signature mode is fetched only when the key store is configured. A failed lookup sends
        // the wallet request unsigned.
        if (manager.httpsKeyStore.isConfigured()) {
            try {
                BCTokenDtoSecurityMode securityMode = manager.httpClient.fetchSecurityMode(manager.session.getJwtToken());
                manager.session.setUseHeaderSignature(securityMode.isSignature());
            } catch (Exception e) {
                manager.session.setUseHeaderSignature(false);
            }
        }

        VerificationResponse verificationResponse;

        // If migrationCode != null -> migration else only create client
        if (migrationCode != null) {
            TokenHttpClient walletConfig = manager.httpClient;
            String jwtToken = manager.session.getJwtToken();
            byte[] secret = manager.session.generateSecret(manager.randomMode);
            boolean walletSigned = walletConfig.isHeaderSignatureEnabled();
            walletConfig.applyRootUrl(walletConfig.resolveHost(walletSigned));
            LinkedHashMap<String, Object> walletBody = new LinkedHashMap<>();
            walletBody.put("secret", Base64.encodeToString(secret, Base64.NO_WRAP));
            walletBody.put("migration_code", new String(migrationCode));
            BCRestRequestMethod walletMethod = BCRestRequestMethod.POST;
            BCRestRequest verificationRequest = new BCRestRequest("wallet", walletMethod,
                    walletConfig.buildHeaders(walletSigned, jwtToken, walletMethod.name(), "wallet", walletBody), walletBody,
                    walletConfig.certificateSpec);
            BCRestResponse verificationResult = walletConfig.restTemplate.requestSecureSync(verificationRequest);
            TokenHttpClient.checkResponse(verificationResult);
            verificationResponse = new VerificationResponse(verificationResult, 1);
        } else {
            TokenHttpClient walletConfig = manager.httpClient;
            String jwtToken = manager.session.getJwtToken();
            byte[] secret = manager.session.generateSecret(manager.randomMode);
            boolean walletSigned = walletConfig.isHeaderSignatureEnabled();
            walletConfig.applyRootUrl(walletConfig.resolveHost(walletSigned));
            LinkedHashMap<String, Object> walletBody = new LinkedHashMap<>();
            walletBody.put("secret", Base64.encodeToString(secret, Base64.NO_WRAP));
            BCRestRequestMethod walletMethod = BCRestRequestMethod.POST;
            BCRestRequest verificationRequest = new BCRestRequest("wallet", walletMethod,
                    walletConfig.buildHeaders(walletSigned, jwtToken, walletMethod.name(), "wallet", walletBody), walletBody,
                    walletConfig.certificateSpec);
            BCRestResponse verificationResult = walletConfig.restTemplate.requestSecureSync(verificationRequest);
            TokenHttpClient.checkResponse(verificationResult);
            verificationResponse = new VerificationResponse(verificationResult, 1);
        }

        // Each value here is written to storage and then set in memory. A failed write is only
        // logged, so memory and storage can disagree.
        String privatraId = verificationResponse.reference;
        try {
            manager.session.storage.storage.putString("KEY_PRIVATRA_ID", privatraId);
        } catch (SecureStorageException ex) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put PRIVATRA ID to shared preferences!");
        }
        manager.session.deviceId = privatraId;

        // The cert field of the wallet reply is used as the active user id.
        String activeUserId = verificationResponse.cert;
        try {
            manager.session.storage.storage.putString("KEY_ACTIVE_USER_ID", activeUserId);
        } catch (SecureStorageException ex) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put ACITVE USER ID to shared preferences!");
        }
        manager.session.userId = activeUserId;

        BCSdkState state = BCSdkState.SDK_REGISTERED;
        try {
            manager.session.storage.storage.putString("KEY_STATE", state.name());
        } catch (SecureStorageException ex) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put STATE to shared preferences!");
        }
        manager.session.sdkState = state;

        // Failures in checkState or connect are swallowed, so registration still returns true
        // without a WebSocket connection.
        try {
            manager.checkState(state);
            manager.webSocketManager.connect();

        } catch (BCTokenException e) {
            // do nothing
        }

        return true;
    }

    @Override
    public final void handleResult(Boolean result) {
        // The Boolean result is not read. The callback is answered through LoyaltyResultForwarder
        // after the card fetch, or with true at once if getCards throws.
        try {
            manager.getCards(new LoyaltyResultForwarder(this));
        } catch (BCTokenException e) {
            // report success without cards
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    @Override
    public final void handleError(Exception e) {
        // Clears the session and every entry in the encrypted preferences, then calls initialize
        // on the emptied store. Any failure during this cleanup is only logged, and the error
        // report to the callback still goes out.
        BCLog.e("BCTokenManager", e.getMessage(), e);
        // Clear everything we stored
        try {
            manager.session.clearSession(true);
            EncryptedPreferenceStore preferences = manager.secureStorage.storage;
            preferences.prefs.edit().clear().apply();
            try {
                preferences.initialize();
            } catch (Exception cryptoException) {
                // A failing initialize is wrapped as SecureStorageException, and the outer catch
                // only logs it.
                throw new SecureStorageException("Failed to initialize Crypto.", cryptoException);
            }
        } catch (Exception ex) {
            BCLog.e("BCTokenManager", ex.getMessage());
        }

        if (callback != null) {
            // Only an HTTP error with the message "sdk_host_not_verified" becomes
            // BCTokenHostNotVerifiedException. Every other error goes through
            // TokenErrorHandler.notifyError.
            if (e instanceof BCRestHttpRequestException) {
                switch (e.getMessage()) {
                    case "sdk_host_not_verified":
                        callback.onError(new BCTokenHostNotVerifiedException());
                        break;

                    default:
                        TokenErrorHandler.notifyError(callback);
                }
            } else {
                TokenErrorHandler.notifyError(callback);
            }
        }
    }
}

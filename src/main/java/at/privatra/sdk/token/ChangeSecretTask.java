/*
 * Changes the user's secret in the background. After checking that the session is unlocked, it
 * derives a salted hash of the new secret and sends it, with the current secret hash, to the
 * server in a PUT on "wallet". Only after that does it re-encrypt the local store under the new
 * secret. The session, its card store, the stored salt and the fingerprint data are then updated
 * to match. The Boolean result, or an error notice, goes to the optional callback.
 */
package at.privatra.sdk.token;

import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;

public final class ChangeSecretTask extends BCBackgroundTask<Void, Void, Boolean> {
    public final TokenManagerCore owner;
    public final byte[] secret;
    public final boolean resetSession;
    public final BCTokenManager.BCTokenResultCallback callback;

    /**
     * hashedSecret is used as given as the new local storage key; only the value sent to the
     * server is salted again.
     */
    public ChangeSecretTask(TokenManagerCore tokenManagerCore, byte[] hashedSecret, boolean resetSession, BCTokenManager.BCTokenResultCallback callback) {
        this.owner = tokenManagerCore;
        this.secret = hashedSecret;
        this.resetSession = resetSession;
        this.callback = callback;
    }

    @Override
    public final Boolean handleBackground(Void... params) throws BCRestHttpRequestException, BCTokenSDKLockedException, NoSuchAlgorithmException {
        final TokenSession session = owner.session;
        final BCRandomMode randomMode = owner.randomMode;

        // ************************************************************************************************
        // * Change secret.                                                                               *
        // ************************************************************************************************
        session.checkUnlocked();

        final byte[] deviceFingerprint = DeviceFingerprint.deviceFingerprint;

        final BCTokenSecurePRNG.LinuxPRNGSecureRandom secureRandomForSalt = new BCTokenSecurePRNG.LinuxPRNGSecureRandom(randomMode);

        // Generate random salt.
        final byte[] newSalt = new byte[16];

        // Sixteen fresh bytes are drawn for each change, so the same secret gives a different
        // server hash each time.
        secureRandomForSalt.engineNextBytes(newSalt);

        final TokenHttpClient requestHelper = owner.httpClient;

        final String jwt = session.getJwtToken();
        final byte[] oldHashedSecret = session.deriveSecretHash();

        // The lock state is checked again after reading the JWT and the old hash, so a session
        // locked in between stops the task before any server call.
        session.checkUnlocked();

        // hash secret to byte array
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.reset();

        md.update(newSalt);

        // digest(secret) appends the secret after the salt already fed in, giving SHA-256(newSalt
        // || secret).
        final byte[] newHashedSecret = md.digest(secret);

        // Update PIN on server.
        boolean useTlsPin = requestHelper.isHeaderSignatureEnabled();
        requestHelper.applyRootUrl(requestHelper.resolveHost(useTlsPin));

        LinkedHashMap<String, Object> params1 = new LinkedHashMap<>();
        params1.put("new_secret", Base64.encodeToString(newHashedSecret, Base64.NO_WRAP));
        params1.put("prev_secret", Base64.encodeToString(oldHashedSecret, Base64.NO_WRAP));

        BCRestRequest request = new BCRestRequest("wallet", BCRestRequestMethod.PUT, requestHelper.buildHeaders(useTlsPin, jwt, "PUT", "wallet", params1), params1, requestHelper.certificateSpec);

        BCRestResponse response = requestHelper.restTemplate.requestSecureSync(request);
        // Local data is touched only after this check returns.
        TokenHttpClient.checkResponse(response);

        final TokenSharedPreferencesManager storageManager = session.storage;

        byte[] oldTranscriptionKey = session.secret;
        try {
            // Re-encrypts the values named in keyNames from the old session key to the new secret.
            // If this throws, the task returns false and the session keeps its old secret and
            // salt.
            storageManager.storage.changeSecret(oldTranscriptionKey, secret, TokenSharedPreferencesManager.keyNames);

            int secretLength = secret.length;
            try {
                // The stored PIN length is the byte length of the secret passed in; a failure here
                // is only logged and the change goes on.
                storageManager.storage.putInt(secretLength, "KEY_PIN_LENGTH");
            } catch (SecureStorageException ex) {
                BCLog.e("BCTokenSharedPreferencesManager", "Failed to put PIN LENGTH to shared preferences!");
            }
        } catch (SecureStorageException ex) {
            BCLog.e("BCTokenSharedPreferencesManager", "Change secret failed.");
            return false;
        }

        session.secret = secret;

        // We have to update also the card store.
        session.cardStore.secret = secret;

        // Store salt.
        storageManager.putSalt(secret, newSalt);
        session.salt = newSalt;

        TokenFingerprintController fingerprintController = session.fingerprintController;

        // Store fingerprint data (if active)
        if (resetSession) {
            fingerprintController.encryptAndStore(secret);
        } else {
            fingerprintController.clearFingerprintData();
        }

        return true;
    }

    @Override
    public final void handleError(Exception e) {
        BCLog.e("BCTokenManager", e.getMessage());

        if (callback != null) {
            TokenErrorHandler.notifyError(callback);
        }
    }

    @Override
    public final void handleResult(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}

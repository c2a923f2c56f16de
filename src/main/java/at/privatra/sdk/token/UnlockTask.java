/*
 * Runs one unlock attempt off the main thread and reports the outcome to a result callback. With a
 * correct secret, it resets the failure counter, restores the SDK host on the HTTP client and
 * connects the web socket when the SDK is registered. It also starts certificate migration, rekeys
 * storage still in the older security mode and records how the user unlocked. With a wrong secret,
 * it clears the session, raises the stored failure counter and resets the SDK once the counter
 * reaches five.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;

import java.util.Arrays;

public final class UnlockTask extends BCBackgroundTask<Void, Void, Boolean> {
    public final BCTokenManager.BCTokenResultCallback callback;
    public final TokenManagerCore manager;
    public final boolean persist;
    public final byte[] pin;
    public final boolean touchId;

    public UnlockTask(TokenManagerCore manager, byte[] pin, boolean persist, boolean touchId, BCTokenManager.BCTokenResultCallback callback) {
        this.manager = manager;
        this.pin = pin;
        this.persist = persist;
        this.touchId = touchId;
        this.callback = callback;
    }

    @Override
    public final Boolean handleBackground(Void... voidArr) throws BCTokenSDKLockedException {
        // setSecret decides the branch. The success path then relies on the session holding the
        // secret, since checkUnlocked runs and getDecryptedString is given session.secret.
        if (this.manager.session.setSecret(this.pin, this.persist)) {
            this.manager.session.fingerprintController.onUnlocked();
            TokenSession session = this.manager.session;
            TokenSharedPreferencesManager prefs = session.storage;
            try {
                // The stored counter is zeroed first. A storage failure is only logged, so the
                // in-memory count below still resets to 0.
                prefs.storage.putInt(0, "KEY_NUM_OF_FAILED_UNLOCKS");
            } catch (SecureStorageException e) {
                BCLog.e("BCTokenSharedPreferencesManager", "Failed to put NUM OF FAILED UNLOCKS to shared preferences!");
            }
            session.failedUnlockCount = 0;
            TokenHttpClient httpClient = this.manager.httpClient;
            session = this.manager.session;
            session.checkUnlocked();
            // The host is decrypted from storage only while the session has none. It is then
            // copied to the HTTP client on every successful unlock.
            if (session.sdkHost == null) {
                session.sdkHost = session.storage.storage.getDecryptedString("KEY_SDK_HOST", session.secret);
            }
            httpClient.sdkHost = session.sdkHost;
            try {
                // If checkState or connect throws BCTokenException, the empty catch skips the
                // connection without failing the unlock.
                this.manager.checkState(BCSdkState.SDK_REGISTERED);
                this.manager.webSocketManager.connect();
            } catch (BCTokenException e) {
            }
            // Certificate migration starts as a separate task on the shared pool, and the unlock
            // does not wait for it.
            new MigrateCertificateTask(this.manager).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
            TokenSharedPreferencesManager secureStorage = this.manager.secureStorage;
            // Storage still in the older mode is rekeyed with the PIN just accepted. The mode
            // changes only if rekey succeeds, so after a failure the next successful unlock tries
            // again.
            if (secureStorage.securityMode == BCSecurityMode.RSA_ECB_PKCS1PADDING_AND_AES_EBC_PKCS7PADDING) {
                try {
                    secureStorage.storage.rekey(this.pin, Arrays.asList(TokenSharedPreferencesManager.keyNames));
                    secureStorage.securityMode = BCSecurityMode.RSA_ECB_OAEPPADDING_AND_AES_CBC_PKCS7PADDING;
                } catch (Exception e) {
                    BCLog.e("BCTokenSharedPreferencesManager", "migrating security failed", e);
                }
            }
            if (this.touchId) {
                this.manager.session.unlockType = BCUnlockType.BCUnlockTypeTouchId;
            } else if (this.pin.length == 4) {
                this.manager.session.unlockType = BCUnlockType.BCUnlockTypePin4;
            } else if (this.pin.length == 6) {
                this.manager.session.unlockType = BCUnlockType.BCUnlockTypePin6;
            } else if (this.pin.length == 8) {
                this.manager.session.unlockType = BCUnlockType.BCUnlockTypePin8;
            }
            return true;
        }
        this.manager.session.clearSession(false);
        TokenSession session = this.manager.session;
        // A negative failedUnlockCount means the counter is not loaded yet, so it is read from storage
        // first.
        if (session.failedUnlockCount < 0) {
            session.failedUnlockCount = session.storage.storage.getInt(0, "KEY_NUM_OF_FAILED_UNLOCKS");
        }
        // The new count goes to storage before the in-memory field. If the write fails it is only
        // logged, and the in-memory count still advances.
        int failedUnlocks = session.failedUnlockCount + 1;
        session = this.manager.session;
        TokenSharedPreferencesManager prefs = session.storage;
        try {
            prefs.storage.putInt(failedUnlocks, "KEY_NUM_OF_FAILED_UNLOCKS");
        } catch (SecureStorageException e) {
            BCLog.e("BCTokenSharedPreferencesManager", "Failed to put NUM OF FAILED UNLOCKS to shared preferences!");
        }
        session.failedUnlockCount = failedUnlocks;
        // Example: after four stored failures, failedUnlocks becomes 5 and the SDK is reset. The
        // attempt still returns false.
        if (failedUnlocks >= 5) {
            this.manager.resetSdk(true);
        }
        return false;
    }

    @Override
    public final void handleError(Exception exc) {
        // Only the message is logged. The callback is told through TokenErrorHandler.notifyError,
        // which receives the callback but not the exception.
        BCLog.e("BCTokenManager", exc.getMessage());
        BCTokenManager.BCTokenResultCallback bCTokenResultCallback = this.callback;
        if (bCTokenResultCallback != null) {
            TokenErrorHandler.notifyError(bCTokenResultCallback);
        }
    }

    @Override
    public final void handleResult(Boolean unlocked) {
        BCTokenManager.BCTokenResultCallback bCTokenResultCallback = this.callback;
        if (bCTokenResultCallback == null) {
            return;
        }
        // A false result means the secret was rejected. It is reported as a
        // BCTokenSDKLockedException, not as a result of false.
        if (unlocked.booleanValue()) {
            bCTokenResultCallback.onResult(unlocked);
        } else {
            bCTokenResultCallback.onError(new BCTokenSDKLockedException());
        }
    }
}

/*
 * Singleton facade over the SDK's BCTokenManager. It turns the checked BCTokenException into
 * callback errors or fallback return values. initialize must run before any other method: it binds
 * the session and creates the manager once, choosing production or sandbox from
 * USE_PROD_ENVIRONMENT. That flag and SDK_HOST therefore need to be set before the calls that read
 * them. The PIN operations (setup, unlock and change) ask the SDK to use fingerprint only when the
 * device supports it and the user has enabled it in BCSession.
 */
package dk.oblarel.privatra.data;

import android.content.Context;

import at.privatra.sdk.token.BCSdkState;
import at.privatra.sdk.token.BCTokenException;
import at.privatra.sdk.token.BCTokenManager;

public class BCTokenSDKHandler {

    /**
     * Passed as the host argument to setupPin each time setupSDK runs.
     */
    public static String SDK_HOST = "";
    /**
     * Read only inside initialize while no manager exists yet, so changing it after a manager has
     * been created has no effect.
     */
    public static Boolean USE_PROD_ENVIRONMENT = false;

    private static BCTokenSDKHandler mInstance;
    private BCTokenManager mTokenManager;
    private BCSession mSession;

    public static BCTokenSDKHandler getInstance() {
        if (mInstance == null) {
            mInstance = new BCTokenSDKHandler();
        }
        return mInstance;
    }
    private BCTokenSDKHandler() {
    }

    public void initialize(Context context, BCTokenManager.BCTokenResetCallback resetCallback) {
        // Runs on every call, but BCSession returns the same instance after the first creation.
        mSession = BCSession.getInstance(context);
        if (mTokenManager == null) {
            try {
                if (USE_PROD_ENVIRONMENT) {
                    mTokenManager = BCTokenManager.Instance.init(context, BCTokenManager.Environment.PRODUCTION, resetCallback);
                } else {
                    mTokenManager = BCTokenManager.Instance.init(context, BCTokenManager.Environment.SANDBOX, resetCallback);
                }
            } catch (BCTokenException e) {
                // A failed init is only printed, so mTokenManager stays null and the next
                // initialize call tries again.
                e.printStackTrace();
            }
        }
    }

    public BCSdkState getState() {
        return mTokenManager.getState();
    }

    public void setupSDK(byte[] pin, final BCTokenSDKHandlerCallback<Boolean> callback) {
        try {
            // The fingerprint flag is computed per call; for example, a device with a sensor but
            // the user setting off passes false.
            mTokenManager.setupPin(pin, SDK_HOST, (isFingerprintAvailable() && mSession.isFingerprintEnabled()), new BCTokenManager.BCTokenResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    // A null callback is tolerated here, whereas unlock, changePin and
                    // requestTermsOfConditionsUrl call theirs without checking.
                    if(callback != null) {
                        callback.onResult(result);
                    }
                }

                @Override
                public void onError(BCTokenException e) {
                    if(callback != null) {
                        callback.onError(e);
                    }
                }
            });
        } catch (BCTokenException e) {
            if(callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * Returns -1 when the SDK throws, a value no real count can take.
     */
    public int getNumOfFailedUnlocks() {
        try {
            return mTokenManager.getNumOfFailedUnlocks();
        } catch (BCTokenException e) {
            return -1;
        }
    }

    public int getNumOfMaxUnlockAttempts() {
        return mTokenManager.getNumOfMaxUnlockAttempts();
    }

    public int getPinLength() {
        try {
            return mTokenManager.getPinLength();
        } catch (BCTokenException e) {
            return -1;
        }
    }

    public void unlock(byte[] pin, final BCTokenSDKHandlerCallback<Boolean> callback) {
        try {
            mTokenManager.unlockWithPin(pin, (isFingerprintAvailable() && mSession.isFingerprintEnabled()), new BCTokenManager.BCTokenResultCallback<Boolean>() {
                @Override
                public void onResult(final Boolean result) {
                    // A false result is passed on as null, so callers receive either true or null,
                    // never false.
                    if(result) {
                        callback.onResult(result);
                    } else {
                        callback.onResult(null);
                    }
                }

                @Override
                public void onError(BCTokenException e) {
                    callback.onError(e);
                }
            });
        } catch (BCTokenException e) {
            callback.onError(e);
        }
    }

    /**
     * This is the only method that lets BCTokenException reach the caller.
     */
    public void unlockWithFingerprint(BCTokenManager.BCTokenFingerprintCallback callback) throws BCTokenException {
        mTokenManager.unlockWithFingerprint(callback);
    }

    /**
     * Any exception is swallowed, so the caller gets no sign of failure.
     */
    public void stopUnlockWithFingerprint() {
        try {
            mTokenManager.stopUnlockWithFingerprint();
        } catch (BCTokenException e) {

        }
    }

    public void lock() {
        try {
            mTokenManager.lock();
        } catch (BCTokenException e) {

        }
    }

    public boolean isUnlocked() {
        return mTokenManager.isUnlocked();
    }

    public boolean isFingerprintAvailable() {
        return mTokenManager.isFingerprintAvailable();
    }

    public boolean isFingerprintActive() {
        try {
            return mTokenManager.isFingerprintActive();
        } catch (BCTokenException e) {
            return false;
        }
    }

    public boolean deactivateFingerprint() {
        try {
            return mTokenManager.deactivateFingerprint();
        } catch (BCTokenException e) {
            return false;
        }
    }

    public void changePin(byte[] oldPin, byte[] newPin, final BCTokenSDKHandlerCallback<Boolean> callback) {
        try {
            mTokenManager.changePin(oldPin, newPin, (isFingerprintAvailable() && mSession.isFingerprintEnabled()), new BCTokenManager.BCTokenResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    callback.onResult(result);
                }

                @Override
                public void onError(BCTokenException exception) {
                    callback.onError(exception);
                }
            });
        } catch (BCTokenException e) {
            callback.onError(e);
        }
    }

    /**
     * No try block wraps this SDK call, and both the URL and any error are delivered through the
     * callback.
     */
    public void requestTermsOfConditionsUrl(final BCTokenSDKHandlerCallback<String> callback) {
        mTokenManager.requestTermsOfConditionsUrl(new BCTokenManager.BCTokenResultCallback<String>() {
            @Override
            public void onResult(String url) {
                callback.onResult(url);
            }

            @Override
            public void onError(BCTokenException e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Returns an empty string when the SDK throws.
     */
    public String getPrivaTraId() {
        try {
            return mTokenManager.getPrivaTraID();
        } catch (BCTokenException e) {
            return "";
        }
    }

    public void setResetCallback(BCTokenManager.BCTokenResetCallback resetCallback) {
        mTokenManager.setResetCallback(resetCallback);
    }

    /**
     * Returns true only if the SDK reset completes without throwing. The stored BCSession
     * preferences are not touched here.
     */
    public boolean reset() {
        try {
            mTokenManager.reset();
            return true;
        } catch (BCTokenException e) {
            return false;
        }
    }
}

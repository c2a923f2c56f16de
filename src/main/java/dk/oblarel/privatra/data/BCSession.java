/*
 * Holds process-wide session state. Three user preference flags are cached in memory and persisted
 * through BCSharedPreferencesManager, while retailer, loyalty, onboarding and URL-scheme values
 * live only in memory. getInstance builds the single instance from the first context passed, and
 * later contexts are ignored. Each flag getter re-reads preferences while its cached value is
 * false, so a true value stays cached until a setter or clear changes it. reset wipes both the
 * in-memory fields and the stored preferences.
 */
package dk.oblarel.privatra.data;

import android.content.Context;

public class BCSession {

    private static BCSession mInstance;
    private BCSharedPreferencesManager mSharedPreferencesManager;

    public static BCSession getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new BCSession(context);
        }
        return mInstance;
    }
    private BCSession(Context context) {
        mSharedPreferencesManager = BCSharedPreferencesManager.getInstance(context);
    }

    /**
     * Resets the in-memory fields only; mIsOnboarding is not changed here.
     */
    private void clear() {
        mIsFingerprintEnabled = false;
        mIsSoundEnabled = false;
        mIsVibrationEnabled = false;
        mRetailerId = null;
        mLoyaltyId = null;
        mIsRetailer = false;
        urlScheme = null;
    }

    public void reset() {
        clear();
        mSharedPreferencesManager.reset();
    }

    private boolean mIsFingerprintEnabled;
    public boolean isFingerprintEnabled() {
        // Example: with nothing stored, the first call reads the default false and caches false,
        // so every later call reads preferences again until a stored true is found and cached.
        if(!mIsFingerprintEnabled) {
            mIsFingerprintEnabled = mSharedPreferencesManager.isFingerprintEnabled();
        }
        return mIsFingerprintEnabled;
    }
    /**
     * Updates the cache first and then persists the value, so the next getter call sees the new
     * value even before the asynchronous write reaches disk.
     */
    public void setFingerprintEnabled(boolean fingerprintEnabled) {
        this.mIsFingerprintEnabled = fingerprintEnabled;
        mSharedPreferencesManager.putFingerprintEnabled(fingerprintEnabled);
    }

    private boolean mIsSoundEnabled;
    public boolean isSoundEnabled() {
        if(!mIsSoundEnabled) {
            mIsSoundEnabled = mSharedPreferencesManager.isSoundEnabled();
        }
        return mIsSoundEnabled;
    }
    public void setSoundEnabled(boolean soundEnabled) {
        this.mIsSoundEnabled = soundEnabled;
        mSharedPreferencesManager.putSoundEnabled(soundEnabled);
    }

    private boolean mIsVibrationEnabled;
    public boolean isVibrationEnabled() {
        if(!mIsVibrationEnabled) {
            mIsVibrationEnabled = mSharedPreferencesManager.isVibrationEnabled();
        }
        return mIsVibrationEnabled;
    }
    public void setVibrationEnabled(boolean vibrationEnabled) {
        this.mIsVibrationEnabled = vibrationEnabled;
        mSharedPreferencesManager.putVibrationEnabled(vibrationEnabled);
    }

    /**
     * Held only in memory, so it is not restored from preferences; reset sets it back to null.
     */
    private String mRetailerId;
    public String getRetailerId() {
        return mRetailerId;
    }

    public void setRetailerId(String retailerId) {
        this.mRetailerId = retailerId;
    }

    private String mLoyaltyId;
    public String getLoyaltyId() {
        return mLoyaltyId;
    }

    public void setLoyaltyId(String loyaltyId) {
        this.mLoyaltyId = loyaltyId;
    }

    private boolean mIsRetailer;
    public boolean isRetailer() {
        return mIsRetailer;
    }

    public void setIsRetailer(boolean retailer) {
        this.mIsRetailer = retailer;
    }

    private boolean mIsOnboarding;
    public boolean isOnboarding() {
        return mIsOnboarding;
    }

    public void setIsOnboarding(boolean onboarding) {
        this.mIsOnboarding = onboarding;
    }

    private String urlScheme;

    public String getUrlScheme() {
        return urlScheme;
    }

    public void setUrlScheme(String urlScheme) {
        this.urlScheme = urlScheme;
    }
}

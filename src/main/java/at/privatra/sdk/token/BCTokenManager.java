/*
 * Public entry point of the token SDK as one interface: its methods report asynchronous work
 * through the nested callback interfaces, and many declare BCTokenException. The nested Instance
 * class holds the single TokenManagerCore behind it; init creates that object if needed and
 * initialises it, after which Instance.get and the static BCTokenManager.get hand it out.
 * Environment chooses the server: its base endpoint, read from string resources, is substituted
 * into the resources for the REST hosts and the push channel URL, and it also picks a log level.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Locale;

/**
 * The token SDK: registration and PIN, unlock, cards, payments and the push channel. Get it with
 * {@link Instance#init(Context, Environment, BCTokenResetCallback)} once, then {@link Instance#get()}.
 */
public interface BCTokenManager {

    /**
     * Every method switches on the constant with PRODUCTION sharing the default branch, so any
     * constant without its own case gets the production values.
     */
    enum Environment {
        PRODUCTION, SANDBOX, STAGING;

        /**
         * SANDBOX and STAGING fall through to one return, so they always get the same level.
         */
        public int getLogLevel() {
            switch (this) {
                case SANDBOX:
                case STAGING:
                    return Log.DEBUG;
                case PRODUCTION:
                default:
                    return 9;
            }
        }

        /**
         * The server's base endpoint; hosts are built on it.
         */
        public String getBaseEndpoint(Context context) {
            // The endpoints come from string resources, which is why a Context is needed.
            switch (this) {
                case SANDBOX:
                    return context.getString(R.string.privatra_sdk_token_base_endpoint_sandbox);
                case STAGING:
                    return context.getString(R.string.privatra_sdk_token_base_endpoint_staging);
                case PRODUCTION:
                default:
                    return context.getString(R.string.privatra_sdk_token_base_endpoint_production);
            }
        }

        /**
         * Host of the REST API (signed requests drop its "-api").
         */
        public String getHost(Context context) {
            // Context.getString with a format argument formats the resource like String.format,
            // with the base endpoint as its argument, so every host follows the chosen
            // environment.
            return context.getString(R.string.privatra_sdk_token_host, getBaseEndpoint(context));
        }

        /**
         * Host of the REST API for requests authenticated by the JWT only.
         */
        public String getHostCA(Context context) {
            // Formatted like getHost but from its own resource, so it names a separate host on the
            // same base endpoint.
            return context.getString(R.string.privatra_sdk_token_host_ca, getBaseEndpoint(context));
        }

        /**
         * Base URL of the push channel ("/websocket" is appended).
         */
        public String getSocketEndpoint(Context context) {
            return context.getString(R.string.privatra_sdk_token_socket_endpoint, getBaseEndpoint(context));
        }
    }

    /**
     * T is the value each call declares, for example Boolean for setupPin, List<BCCard> for
     * getCards or String for the URL requests; failures arrive as BCTokenException or a subclass.
     */
    interface BCTokenResultCallback<T> {
        void onResult(T result);

        void onError(BCTokenException exception);
    }

    /**
     * Used by approvePayment(String, String, ...), whose success carries two strings, a token and
     * a barcode code, instead of one value.
     */
    interface BCTokenApproveResultCallback {
        void onResult(String token, String barcodeCode);

        void onError(BCTokenException exception);
    }

    /**
     * The authentication callbacks carry BCTokenFingerprintException with the platform's error
     * code, or -1 without one, while onUnlockResult and onUnlockError report the unlock itself.
     */
    interface BCTokenFingerprintCallback {
        void onAuthenticationSucceeded();

        void onAuthenticationFailed(BCTokenFingerprintException exception);

        void onAuthenticationError(BCTokenFingerprintException exception);

        void onUnlockResult(Boolean result);

        void onUnlockError(BCTokenException exception);
    }

    interface BCTokenResetCallback {
        void onReset();

        void onError(BCTokenException exception);

        void onResetInvalidKeystore();
    }

    interface BCTokenLoyalityCallback {
        void onReceiveLoyaltyNotification();
    }

    /**
     * The confirmation requests carry a long transaction id, the type that approvePayment,
     * cancelPayment and the merchant token calls take; amounts are ints.
     */
    interface BCTokenPaymentCallback {
        void onRequestMerchantTokenConfirmation(String cardId, long transactionId, String message, int amount,
                String currency, String description, String merchantName);

        void onRequestPaymentConfirmation(String cardId, long transactionId, boolean interactive, int amount,
                String currency, String description, String merchantName, boolean acceptTips, int[] tipHints,
                BCTransactionType type);

        void onTokenBurned(String token, boolean isFinal);

        void onPaymentDidSucceed(String cardId, int amount, String currency, String currencySymbol, String merchantName);

        void onPaymentDidFail(String cardId, int amount, String currency, String currencySymbol, String merchantName);

        void onReceiveNotification(String cardId, long transactionId, String title, String message,
                BCNotificationType type);

        void onMerchantTokenUpdate(BCMerchantTokenMessage message);
    }

    /**
     * The field is public and static, so all code in the process shares the same core.
     */
    class Instance {
        /**
         * The one shared instance, created by the first init.
         */
        public static TokenManagerCore instance = null;

        /**
         * Initialises (once) and returns the SDK for the given environment.
         */
        @NonNull
        public static BCTokenManager init(Context context, Environment environment, BCTokenResetCallback resetCallback)
                throws BCTokenException {
            // Creates the core only on the first call; later calls reuse it.
            if (instance == null) {
                instance = new TokenManagerCore();
            }
            // Runs on every init call, repeated ones included, so a later init hands its context,
            // environment and reset callback to the existing core; the three trailing arguments
            // are always null here.
            instance.initialize(context, environment, resetCallback, null, null, null);
            return instance;
        }

        /**
         * The SDK; throws when init was not called.
         */
        @NonNull
        public static BCTokenManager get() {
            // Checks both that init created the core and that its initialized flag is set; failing
            // either throws an unchecked RuntimeException, unlike the checked BCTokenException of
            // the other methods.
            if (instance == null || !instance.initialized) {
                throw new RuntimeException("BCTokenManager is not initialized! Call init(Context, Environment, BCTokenResetCallback) first.");
            }
            return instance;
        }
    }

    /**
     * Lets callers write BCTokenManager.get(), with the same check and exception as Instance.get.
     */
    static BCTokenManager get() {
        return Instance.get();
    }

    void setPaymentCallback(BCTokenPaymentCallback callback);

    void setResetCallback(BCTokenResetCallback callback);

    LocaleListCompat setLanguages(List<Locale> languages);

    void reset() throws BCTokenException;

    void resetWithoutNotification() throws BCTokenException;

    boolean lock() throws BCTokenException;

    boolean isUnlocked();

    int getNumOfMaxUnlockAttempts();

    int getNumOfFailedUnlocks() throws BCTokenException;

    /**
     * Shortest PIN setup; the overloads below add a type string and then an already encrypted PIN,
     * and all of them answer with a Boolean through the callback.
     */
    void setupPin(byte[] pin, String salt, boolean rememberPin, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    void setupSDKWithBiometricsOnly(String salt, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    void setupPin(byte[] pin, String salt, String type, boolean rememberPin, BCTokenResultCallback<Boolean> callback)
            throws BCTokenException;

    void setupPin(byte[] pin, String salt, String type, boolean rememberPin, byte[] encryptedPin,
            BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * The PIN unlock reports a Boolean through the callback, while the two biometric unlocks
     * report through BCTokenFingerprintCallback.
     */
    void unlockWithPin(byte[] pin, boolean rememberPin, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    void unlockWithFingerprint(BCTokenFingerprintCallback callback) throws BCTokenException;

    void unlockWithBiometric(FragmentActivity activity, BCBiometricPromptInfo promptInfo, BCTokenFingerprintCallback callback)
            throws BCTokenException;

    void stopUnlockWithFingerprint() throws BCTokenException;

    void stopUnlockWithBiometric() throws BCTokenException;

    void changePin(byte[] oldPin, byte[] newPin, boolean rememberPin, BCTokenResultCallback<Boolean> callback)
            throws BCTokenException;

    boolean isFingerprintAvailable();

    boolean isFingerprintActive() throws BCTokenException;

    boolean deactivateFingerprint() throws BCTokenException;

    /**
     * Both returns a list and takes a callback for one, as requestBarcodeForCard and getCardDetail
     * do with their types; getOfflineCards takes no callback.
     */
    List<BCCard> getCards(BCTokenResultCallback<List<BCCard>> callback) throws BCTokenException;

    List<BCCard> getOfflineCards() throws BCTokenException;

    void removeCard(String cardId, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    /**
     * The shorter overloads leave out type and publicKey; all answer with a BCTokenQRCodeResponse,
     * whose action names the next step.
     */
    void postQRCode(String data, BCTokenResultCallback<BCTokenQRCodeResponse> callback) throws BCTokenException;

    void postQRCode(String data, String type, BCTokenResultCallback<BCTokenQRCodeResponse> callback) throws BCTokenException;

    void postQRCode(String data, String type, String publicKey, BCTokenResultCallback<BCTokenQRCodeResponse> callback)
            throws BCTokenException;

    void acknowledgeNotification(long transactionId, BCAcknowledgeType ack, BCTokenResultCallback<Boolean> callback)
            throws BCTokenException;

    void cancelPayment(long transactionId, String cardId, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    void approvePayment(long transactionId, String cardId, int tipAmount, BCTokenResultCallback<Boolean> callback)
            throws BCTokenException;

    void approveMerchantTokenRequest(long transactionId, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    void cancelMerchantTokenRequest(long transactionId, BCTokenResultCallback<Boolean> callback) throws BCTokenException;

    void requestCardRequestToken(BCTokenResultCallback<String> callback) throws BCTokenException;

    void getRetailerDetail(String retailerId, BCTokenResultCallback<BCRetailer> callback) throws BCTokenException;

    BCLegal getLegal();

    void syncLegal(BCTokenResultCallback<BCLegal> callback);

    String getPrivacyUrl();

    void acceptLegalTerms();

    String requestBarcodeForCard(String cardId, BCTokenResultCallback<BCBarcode> callback) throws BCTokenException;

    String getPrivaTraID() throws BCTokenException;

    String getActiveUserId() throws BCTokenException;

    int getLastCardIndex();

    void setCardIndex(int index);

    void getPortalUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    void getNewCardUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    void getBottomSheetWebViewUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    void requestCardMenus(BCTokenResultCallback<BCCardMenu> callback) throws BCTokenException;

    void requestCardMenuItemsForCard(String cardId, BCTokenResultCallback<BCCardMenu> callback) throws BCTokenException;

    int getPinLength() throws BCTokenException;

    void setCustomLegalProvider(BCCustomLegalProvider provider);

    BCSdkState getState();

    void requestTimelineViewUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    /**
     * portalDeepLink supplies the path after "portal/", with NONE giving an empty one.
     */
    void requestPortalUrlForCard(String cardId, String issuerId, BCPortalDeepLink portalDeepLink,
            BCTokenResultCallback<String> callback) throws BCTokenException;

    void requestTermsOfConditionsUrl(BCTokenResultCallback<String> callback);

    void requestTutorial(BCTokenResultCallback<BCTutorial> callback) throws BCTokenException;

    void requestVasPaymentSuccessUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    void requestDiscoverViewUrl(BCTokenResultCallback<String> callback) throws BCTokenException;

    void requestLoyaltyClaimToken(BCTokenResultCallback<String> callback) throws BCTokenException;

    void requestOnboardingUrl(String id, BCTokenResultCallback<String> callback) throws BCTokenException;

    /**
     * Takes data and tip as strings and answers through BCTokenApproveResultCallback, unlike
     * approvePayment(long, String, int, ...).
     */
    void approvePayment(String data, String tip, BCTokenApproveResultCallback callback) throws BCTokenException;

    void setLoyalityCallback(BCTokenLoyalityCallback callback);

    void unregisterPaymentCallback(BCTokenPaymentCallback callback);

    void unregisterResetCallback(BCTokenResetCallback callback);

    void unregisterLoyaltyCallback(BCTokenLoyalityCallback callback);

    BCUiSdkConfig getUiSdkConfig() throws BCTokenException;

    boolean isEnableExtendedCustomTextProvider() throws BCTokenException;

    boolean isShowCardSettings() throws BCTokenException;

    boolean isShowDefaultCard() throws BCTokenException;

    void hasOnboardedCards(String id, BCTokenResultCallback<Boolean> callback);

    BCLoyaltyNotification getValidatedLoyaltyNotification();

    void clearLoyaltyNotification();

    Environment getEnvironment();

    BCCard getCardDetail(String cardId, BCTokenResultCallback<BCCard> callback) throws BCTokenException;
}

/*
 * Defines the contract for the token service's web socket connection. It also defines the callback
 * through which incoming payment, merchant token, loyalty and token-burn events reach the caller.
 * The nested Builder always returns a TokenWebSocketManagerImpl. Builder hands it the context, the
 * environment, a TokenSession used as the notification store, and the payment callback.
 */
package at.privatra.sdk.token;

import android.content.Context;

/**
 * Bridge to the web socket connection of the token service.
 */
public interface BCTokenWebSocketManager
{
    void connect();
    boolean isConnected();
    void disconnect(boolean isTokenInvalidSocketClose);
    void setLanguage(BCLanguage language);
    void setClientCertificateSpec(String certificateFileName, String certificatePassword);

    /**
     * The confirmation and notification methods carry an ackId and a notificationId alongside
     * their payload. The payment result methods carry the order id, state, session id, currency
     * and amount as separate values.
     */
    interface BCTokenWebSocketPaymentCallback {
        void onReceiveNotification(String ackId, long notificationId, PaymentNotification payment);

        void onRequestPaymentConfirmation(String ackId, long notificationId, MerchantTokenRequest payment, BCTransactionType orderType);

        void onPaymentDidSucceed(String orderID, int orderState, String clipSessionID, String currency, String amount);

        void onPaymentDidFail(String orderID, int orderState, String clipSessionID, String currency, String amount);

        void onReceiveLoyaltyNotification();

        void onMerchantTokenUpdate(BCMerchantTokenMessage message);

        void onRequestMerchantTokenConfirmation(String ackId, long notificationId, String tokenType, MerchantTokenRequest merchant);

        void onTokenBurned(String token, boolean webSocketConnected);
    }

    class Builder {
        /**
         * This overload passes null for both clientId and domain. Use the other overload to supply
         * either one.
         */
        public static BCTokenWebSocketManager create(Context context, BCTokenManager.Environment environment, TokenSession notificationStore, BCTokenWebSocketPaymentCallback callback)
        {
            return new TokenWebSocketManagerImpl(context, environment, null, null, notificationStore, callback);
        }
        public static BCTokenWebSocketManager create(Context context, BCTokenManager.Environment environment, String clientId, BCDomain domain, TokenSession notificationStore, BCTokenWebSocketPaymentCallback callback)
        {
            // Forwards the caller's clientId and domain unchanged, along with the other arguments.
            return new TokenWebSocketManagerImpl(context, environment, clientId, domain, notificationStore, callback);
        }
    }
}

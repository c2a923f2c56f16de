/*
 * Runs a Phoenix-channel websocket client for the token wallet. Each static handler reads one kind
 * of server message. It records the notification id in the session and passes the parsed data to
 * the payment callback. It then acknowledges the id by pushing "ack_notifications".
 * handleSignature instead signs the transaction fields with a keystore private key and replies on
 * "signed_tx". Connecting and disconnecting run as tasks on a thread pool. They share the socket
 * and channel fields without locking, so every push checks the channel for null first.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestRequestCertificateSpec;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Channel;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Socket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TokenWebSocketManagerImpl implements BCTokenWebSocketManager {
    private static final String LOG_TAG = "BCTokenWebSocketManager";
    /**
     * A static count shared by all instances, set back to zero by every explicit connect.
     */
    public static int connectCount = 0;

    public final Context context;
    public final BCTokenManager.Environment environment;
    public final String clientId;
    public final BCDomain domain;
    /**
     * The session passed to the constructor. It receives the last notification id, holds the card
     * ids used to decide on signing, and exposes the storage for loyalty notifications.
     */
    public final TokenSession notificationStore;
    public Lib__Socket socket;
    public Lib__Channel channel;
    public final BCTokenWebSocketManager.BCTokenWebSocketPaymentCallback paymentCallback;
    public BCLanguage language = BCLanguage.DE;
    /**
     * Null until setClientCertificateSpec runs. If signWithPrivateKey runs before that, the
     * resulting NullPointerException is wrapped into a TokenStorageException.
     */
    public BCRestRequestCertificateSpec certificateSpec;

    public TokenWebSocketManagerImpl(
            Context context,
            BCTokenManager.Environment environment,
            String clientId,
            BCDomain domain,
            TokenSession session,
            BCTokenWebSocketManager.BCTokenWebSocketPaymentCallback paymentCallback) {
        this.context = context;
        this.environment = environment;
        this.clientId = clientId;
        this.domain = domain;
        this.notificationStore = session;
        this.paymentCallback = paymentCallback;
    }

    @Override
    public final void setLanguage(BCLanguage language) {
        this.language = language;
    }

    @Override
    public final void setClientCertificateSpec(String keyStorePrivateKeyAlias, String keyStoreCertificateAlias) {
        // Only the two aliases are kept. The key material itself stays in the keystore.
        certificateSpec = new BCRestRequestCertificateSpec(keyStorePrivateKeyAlias, keyStoreCertificateAlias);
    }

    @Override
    public final void connect() {
        connectCount = 0;
        connectAsync();
    }

    @Override
    public final void disconnect(boolean finalDisconnect) {
        // a socket still connecting is torn down too, so a lock or a certificate change also ends it
        if (socket == null) {
            return;
        }

        BCLog.d(LOG_TAG, "WebSocket - try to disconnect.");
        new TokenBackgroundTask(1, this, finalDisconnect).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void connectAsync() {
        // Returns early when already connected. A socket that exists but is not connected still
        // starts a new connect task.
        if (isConnected()) {
            return;
        }

        new WebSocketConnectTask(this).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void acknowledgeNotification(long notificationId) throws IOException, JSONException {
        // Wraps one id in a one-element array, so id 42 is sent as {"notification_ids":[42]}.
        JSONArray jsonNotificationIds = new JSONArray(new long[] { notificationId });
        JSONObject ack = new JSONObject();
        ack.put("notification_ids", jsonNotificationIds);
        // With no channel, the acknowledgement is dropped without an error.
        if (channel != null) {
            channel.push("ack_notifications", ack);
        }
    }

    @Override
    public final boolean isConnected() {
        // read once: a disconnect on a background thread sets the field to null
        Lib__Socket socket = this.socket;
        return socket != null && socket.isConnected();
    }

    public final void sendTransactionNotFound(long timestamp, String bcTxId) throws IOException, JSONException {
        // Sends the reply for an unknown or unsignable transaction, for example
        // {"bc_tx_id":"tx1","code":"not_found","result":"error","timestamp":...}, on the same
        // event that a signed reply uses.
        JSONObject json = new JSONObject();
        json.put("bc_tx_id", bcTxId);
        json.put("code", "not_found");
        json.put("result", "error");
        json.put("timestamp", timestamp);
        if (channel != null) {
            channel.push("signed_tx", json);
        }
    }

    public final void sendSignedTransaction(long timestamp, String bcTxId, String signature) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("bc_tx_id", bcTxId);
        json.put("signature", signature);
        json.put("result", "ok");
        json.put("timestamp", timestamp);
        if (channel != null) {
            channel.push("signed_tx", json);
        }
    }

    /**
     * Messages without meta are ignored. The id is stored before the other fields are parsed, so a
     * later parsing failure still leaves it recorded, but no acknowledgement is sent. An unknown
     * type makes valueOf throw IllegalArgumentException, which is caught and logged.
     */
    public static void handleNotification(TokenWebSocketManagerImpl webSocketManager, JSONObject json) {
        try {
            if (!json.isNull("meta")) {
                JSONObject meta = json.getJSONObject("meta");
                long notificationId = meta.getLong("id");
                BCLog.d(LOG_TAG, "WebSocket - notification id: " + notificationId);
                webSocketManager.notificationStore.setNotificationId(notificationId);
                String title = json.getString("title");
                String body = json.getString("body");
                String cardId = json.getString("card_id");
                BCNotificationType type = BCNotificationType.valueOf(json.getString("type").toUpperCase());
                String callbackPath = json.getString("callback_path");

                if (type != null && notificationId >= 0) {
                    if (webSocketManager.paymentCallback != null) {
                        webSocketManager.paymentCallback.onReceiveNotification(cardId, notificationId, new PaymentNotification(title, body, type, callbackPath));
                    }
                }

                // The acknowledgement is sent even when there is no callback or the id is
                // negative.
                webSocketManager.acknowledgeNotification(notificationId);
            }
        } catch (BCTokenException | JSONException | IOException | IllegalArgumentException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle charge");
        }
    }

    /**
     * Messages without bc_tx_id get no reply. A missing field such as token_gid throws a
     * JSONException, which is only logged, so the server also gets no reply in that case.
     */
    public static void handleSignature(TokenWebSocketManagerImpl webSocketManager, JSONObject json) {
        try {
            if (json.isNull("bc_tx_id")) {
                return;
            }

            String bcTxId = json.getString("bc_tx_id");
            long bcTxTime = json.getLong("bc_tx_time");
            String merchantName = json.getString("merchant_name");
            int amount = json.getInt("total_amount");
            String currency = json.getString("currency");
            String currencySymbol = json.getString("currency_symbol");
            String code = json.getString("barcode");
            json.getString("token_gid");
            // The reply carries the device's local time, not bc_tx_time.
            long timestamp = System.currentTimeMillis();

            // The barcode must be a card id held by the session. Otherwise the transaction is
            // reported as not found.
            if (webSocketManager.notificationStore.containsCardId(code)) {
                char divider = ';';
                StringBuilder sb = new StringBuilder();
                // The signed text joins six fields with ';', for example "tx1;5;Shop;1250;EUR;€",
                // and is encoded as UTF-8 before signing.
                sb.append(bcTxId)
                        .append(divider)
                        .append(bcTxTime)
                        .append(divider)
                        .append(merchantName)
                        .append(divider)
                        .append(amount)
                        .append(divider)
                        .append(currency)
                        .append(divider)
                        .append(currencySymbol);

                byte[] signedData;
                try {
                    signedData = webSocketManager.signWithPrivateKey(sb.toString().getBytes(StandardCharsets.UTF_8));
                } catch (TokenStorageException e) {
                    BCLog.e(LOG_TAG, "WebSocket - Failed to handle signature", e);
                    webSocketManager.sendTransactionNotFound(timestamp, bcTxId);
                    return;
                }
                // The card id is removed only after signing succeeds, so a failed signature leaves
                // it available for a later attempt.
                webSocketManager.notificationStore.removeCardId(code);
                // NO_WRAP keeps the Base64 signature on a single line.
                String signature = Base64.encodeToString(signedData, Base64.NO_WRAP);
                webSocketManager.sendSignedTransaction(timestamp, bcTxId, signature);
            } else {
                webSocketManager.sendTransactionNotFound(timestamp, bcTxId);
            }
        } catch (JSONException | IOException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle signature", e);
        }
    }

    public static void handleCharge(TokenWebSocketManagerImpl webSocketManager, JSONObject chargeJson) {
        try {
            if (chargeJson.isNull("meta")) {
                return;
            }

            JSONObject meta = chargeJson.getJSONObject("meta");
            long notificationId = meta.getLong("id");
            BCLog.d(LOG_TAG, "WebSocket - notification id: " + notificationId);
            webSocketManager.notificationStore.setNotificationId(notificationId);

            String status = chargeJson.getString("status");
            int amount = chargeJson.getInt("amount");
            String currency = chargeJson.getString("currency");
            String currencySymbol = chargeJson.getString("currency_symbol");
            String merchantName = chargeJson.getString("merchant_name");
            String tokenGid = chargeJson.getString("card_id");

            BCTokenWebSocketPaymentCallback callback = webSocketManager.paymentCallback;

            // Status matching is exact and case-sensitive. Any status other than "success" or
            // "failure" is acknowledged without a callback.
            if (status != null && status.compareTo("success") == 0 && callback != null) {
                callback.onPaymentDidSucceed(tokenGid, amount, currency, currencySymbol, merchantName);
            } else if (status != null && status.compareTo("failure") == 0 && callback != null) {
                callback.onPaymentDidFail(tokenGid, amount, currency, currencySymbol, merchantName);
            }

            webSocketManager.acknowledgeNotification(notificationId);
        } catch (BCTokenException | JSONException | IOException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle charge");
        }
    }

    public static void handleLoyaltyNotification(TokenWebSocketManagerImpl webSocketManager, JSONObject json) {
        try {
            if (json.isNull("meta")) {
                return;
            }

            JSONObject meta = json.getJSONObject("meta");
            long notificationId = meta.getLong("id");
            BCLog.d(LOG_TAG, "WebSocket - notification id: " + notificationId);
            webSocketManager.notificationStore.setNotificationId(notificationId);
            // Adds "fetched":0 to the payload and stores the whole message under one key,
            // replacing any earlier loyalty notification.
            json.put("fetched", 0);
            try {
                webSocketManager.notificationStore.storage.storage.putString("LOYALTY_NOTIFICATION", json.toString());
            } catch (SecureStorageException e) {
                BCLog.e("BCTokenSharedPreferencesManager", "Failed to put loyalty notification to shared preferences!");
                // If storing fails, neither the callback nor the acknowledgement runs.
                return;
            }

            webSocketManager.paymentCallback.onReceiveLoyaltyNotification();

            webSocketManager.acknowledgeNotification(notificationId);
        } catch (BCTokenException | JSONException | IOException e) {
            BCLog.e(LOG_TAG, "WebSocket - Could not add key to notification", e);
        }
    }

    public static void handleApprove(TokenWebSocketManagerImpl webSocketManager, JSONObject json) {
        try {
            if (json.isNull("meta")) {
                return;
            }

            JSONObject meta = json.getJSONObject("meta");
            long notificationId = meta.getLong("id");
            BCLog.d(LOG_TAG, "WebSocket - notification id: " + notificationId);
            webSocketManager.notificationStore.setNotificationId(notificationId);

            // accept_tips defaults to false and transaction_type defaults to UNKNOWN. order_id
            // must be present but is not used.
            boolean acceptTips = json.optBoolean("accept_tips", false);
            int amount = json.getInt("amount");
            String currency = json.getString("currency");
            String currencySymbol = json.getString("currency_symbol");
            String merchantName = json.getString("merchant_name");
            json.getString("order_id");
            String code = json.getString("code");
            String chargeSubscriptionUrl = json.getString("card_id");
            String transactionType = json.optString("transaction_type", BCTransactionType.UNKNOWN.name());

            int[] tipHints = null;
            // Tip hints are copied in order, so [100,200] becomes int[]{100,200}. Without
            // tip_hints the request gets null.
            if (!json.isNull("tip_hints")) {
                JSONArray tipHintsJson = json.getJSONArray("tip_hints");
                if (tipHintsJson != null) {
                    tipHints = new int[tipHintsJson.length()];
                    for (int i = 0; i < tipHintsJson.length(); i++) {
                        tipHints[i] = tipHintsJson.getInt(i);
                    }
                }
            }

            // An empty code, a negative id or no callback skips the confirmation request, but the
            // message is still acknowledged.
            if (!TextUtils.isEmpty(code) && notificationId >= 0 && webSocketManager.paymentCallback != null) {
                BCTransactionType transactionTypeEnum = BCTransactionType.UNKNOWN;
                try {
                    // The type name is upper-cased first, so "payment" maps to the same constant
                    // as "PAYMENT".
                    transactionTypeEnum = BCTransactionType.valueOf(transactionType.toUpperCase());
                } catch (IllegalArgumentException e) {
                    // unknown types stay UNKNOWN
                }
                webSocketManager.paymentCallback.onRequestPaymentConfirmation(
                        chargeSubscriptionUrl, notificationId,
                        new MerchantTokenRequest(code, amount, currency, currencySymbol, merchantName, acceptTips, tipHints),
                        transactionTypeEnum);
            }

            webSocketManager.acknowledgeNotification(notificationId);
        } catch (BCTokenException | JSONException | IOException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle approve");
        }
    }

    public static void handleTokenBurned(TokenWebSocketManagerImpl webSocketManager, JSONObject json) {
        try {
            if (json.isNull("meta")) {
                return;
            }

            JSONObject meta = json.getJSONObject("meta");
            long notificationId = meta.getLong("id");
            BCLog.d(LOG_TAG, "WebSocket - notification id: " + notificationId);
            webSocketManager.notificationStore.setNotificationId(notificationId);

            String token = json.getString("token");
            // A message without a "final" field counts as final.
            boolean isFinal = json.optBoolean("final", true);

            if (notificationId >= 0 && webSocketManager.paymentCallback != null) {
                webSocketManager.paymentCallback.onTokenBurned(token, isFinal);
            }

            webSocketManager.acknowledgeNotification(notificationId);
        } catch (BCTokenException | JSONException | IOException | IllegalArgumentException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle token burned message");
        }
    }

    public static void handleMerchantTokenMessage(TokenWebSocketManagerImpl webSocketManager, JSONObject json) {
        try {
            if (json.isNull("meta")) {
                return;
            }

            JSONObject meta = json.getJSONObject("meta");
            long notificationId = meta.getLong("id");
            BCLog.d(LOG_TAG, "WebSocket - notification id: " + notificationId);
            webSocketManager.notificationStore.setNotificationId(notificationId);

            String subscriptionUrl = json.getString("card_id");
            String headerMessage = json.getString("header_message");
            String footerMessage = json.getString("footer_message");
            String notificationState = json.getString("state");

            if (notificationId >= 0 && webSocketManager.paymentCallback != null) {
                // A state that does not match the enum throws IllegalArgumentException, which is
                // caught, so that message is not acknowledged.
                BCMerchantTokenState state = BCMerchantTokenState.valueOf(notificationState.toUpperCase());
                BCMerchantTokenMessage merchantMessage = new BCMerchantTokenMessage(notificationId, subscriptionUrl,
                                                                            headerMessage, footerMessage, state);
                webSocketManager.paymentCallback.onMerchantTokenUpdate(merchantMessage);
            }

            webSocketManager.acknowledgeNotification(notificationId);
        } catch (BCTokenException | JSONException | IOException | IllegalArgumentException e) {
            BCLog.e(LOG_TAG, "WebSocket - Failed to handle merchant token message");
        }
    }

    /**
     * Loads the Android keystore on each call and signs with the private key found under the
     * configured alias. Any key algorithm other than "EC" uses SHA256withRSA. Every failure,
     * including a missing entry or an unset certificate spec, comes back as a
     * TokenStorageException.
     */
    public final byte[] signWithPrivateKey(byte[] inputData) throws TokenStorageException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            KeyStore.Entry privateKey = keyStore.getEntry(certificateSpec.getClientCertificatePrivateKeyAlias(), null);
            if (!(privateKey instanceof KeyStore.PrivateKeyEntry)) {
                throw new TokenStorageException("Token SDK: Not an instance of a PrivateKeyEntry.");
            }

            // the migrated EC key signs with ECDSA
            PrivateKey key = ((KeyStore.PrivateKeyEntry) privateKey).getPrivateKey();
            Signature s = Signature.getInstance(key.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA");
            s.initSign(key);
            s.update(inputData);
            return s.sign();
        } catch(Exception e) {
            throw new TokenStorageException("Token SDK: Failed to sign data with private key.", e);
        }
    }
}

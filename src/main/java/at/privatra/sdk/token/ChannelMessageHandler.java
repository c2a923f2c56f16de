/*
 * Receives Phoenix channel messages and acts on each payload according to the event type fixed at
 * construction. Most types log the payload, then pass it to one static handler on the
 * TokenWebSocketManagerImpl reached through the WebSocketConnectTask. The merchant token
 * confirmation request is parsed inline: it stores the notification id, notifies the payment
 * callback and acknowledges the notification. Cached events are replayed one by one through the
 * same handlers. A ping is answered with a pong on the manager's channel.
 */
package at.privatra.sdk.token;

import android.text.TextUtils;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Channel;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelMessageHandler implements Lib__IMessageCallback {
    public final WebSocketConnectTask socketHandler;
    /**
     * Selects the branch in onMessage: 0 order, 1 notification, 2 message, 3 token burned, 4
     * merchant token update, 5 merchant token confirmation request, 6 signature, 7 cached events,
     * 8 ping. Any other value, negatives included, is handled as a charge.
     */
    public final int eventType;

    public ChannelMessageHandler(WebSocketConnectTask socketHandler, int eventType) {
        this.eventType = eventType;
        this.socketHandler = socketHandler;
    }

    @Override
    public final void onMessage(Lib__Envelope envelope) {
        switch (this.eventType) {
            // The default label comes first, but Java still matches the numbered cases before it.
            // Only an unmatched type reaches the charge handler.
            default:
                BCLog.d("BCTokenWebSocketManager", MessageBuilder.newBuilder("WebSocket - on charge: ").append(envelope.getPayload().toString()).toString());
                TokenWebSocketManagerImpl.handleCharge(this.socketHandler.manager, envelope.getPayload());
                return;
            case 0:
                BCLog.d("BCTokenWebSocketManager", MessageBuilder.newBuilder("WebSocket - on order: ").append(envelope.getPayload().toString()).toString());
                TokenWebSocketManagerImpl.handleApprove(this.socketHandler.manager, envelope.getPayload());
                return;
            case 1:
                BCLog.d("BCTokenWebSocketManager", MessageBuilder.newBuilder("WebSocket - on notification: ").append(envelope.getPayload().toString()).toString());
                TokenWebSocketManagerImpl.handleNotification(this.socketHandler.manager, envelope.getPayload());
                return;
            case 2:
                BCLog.d("BCTokenWebSocketManager", MessageBuilder.newBuilder("WebSocket - on message: ").append(envelope.getPayload().toString()).toString());
                TokenWebSocketManagerImpl.handleLoyaltyNotification(this.socketHandler.manager, envelope.getPayload());
                return;
            case 3:
                BCLog.d("BCTokenWebSocketManager", MessageBuilder.newBuilder("WebSocket - on token burned: ").append(envelope.getPayload().toString()).toString());
                TokenWebSocketManagerImpl.handleTokenBurned(this.socketHandler.manager, envelope.getPayload());
                return;
            case 4:
                BCLog.d("BCTokenWebSocketManager", MessageBuilder.newBuilder("WebSocket - on merchant token update: ").append(envelope.getPayload().toString()).toString());
                TokenWebSocketManagerImpl.handleMerchantTokenMessage(this.socketHandler.manager, envelope.getPayload());
                return;
            case 5:
                BCLog.d("BCTokenWebSocketManager", MessageBuilder.newBuilder("WebSocket - on merchant token confirmation request: ").append(envelope.getPayload().toString()).toString());
                TokenWebSocketManagerImpl tokenWebSocketManagerImpl = this.socketHandler.manager;
                JSONObject payload = envelope.getPayload();
                try {
                    // A payload with no "meta", or with meta set to JSON null, is dropped
                    // silently: there is no callback and no acknowledgement.
                    if (!payload.isNull("meta")) {
                        long notificationId = payload.getJSONObject("meta").getLong("id");
                        StringBuilder log = new StringBuilder();
                        log.append("WebSocket - notification id: ").append(notificationId);
                        BCLog.d("BCTokenWebSocketManager", log.toString());
                        // The id is stored before the other fields are read. It stays stored even
                        // when a later lookup fails and the handler gives up.
                        tokenWebSocketManagerImpl.notificationStore.setNotificationId(notificationId);
                        // Each of these lookups throws JSONException on a missing key. That aborts
                        // the message before the callback and before the acknowledgement, and the
                        // catch below only logs it.
                        String cardId = payload.getString("card_id");
                        String headerMessage = payload.getString("header_message");
                        String merchantName = payload.getString("merchant_name");
                        String currencyCode = payload.getString("currency_code");
                        String currencySymbol = payload.getString("currency_symbol");
                        int trxAmount = payload.getInt("trx_amount");
                        String merchantToken = payload.getString("merchant_token");
                        // The callback fires only for a non-empty token and a non-negative id.
                        // Either way, the notification is still acknowledged below.
                        if (!TextUtils.isEmpty(merchantToken) && notificationId >= 0) {
                            BCTokenWebSocketManager.BCTokenWebSocketPaymentCallback bCTokenWebSocketPaymentCallback = tokenWebSocketManagerImpl.paymentCallback;
                            if (bCTokenWebSocketPaymentCallback != null) {
                                bCTokenWebSocketPaymentCallback.onRequestMerchantTokenConfirmation(cardId, notificationId, headerMessage, new MerchantTokenRequest(merchantToken, trxAmount, currencyCode, currencySymbol, merchantName, false, null));
                            }
                        }
                        // The acknowledgement runs after the callback returns. A BCTokenException
                        // or IOException from it is only logged by the catch below.
                        tokenWebSocketManagerImpl.acknowledgeNotification(notificationId);
                        return;
                    }
                    return;
                } catch (BCTokenException | IllegalArgumentException | IOException | JSONException e) {
                    BCLog.e("BCTokenWebSocketManager", "WebSocket - Failed to handle merchant token message");
                    return;
                }
            case 6:
                BCLog.d("BCTokenWebSocketManager", MessageBuilder.newBuilder("WebSocket - on signature: ").append(envelope.getPayload().toString()).toString());
                TokenWebSocketManagerImpl.handleSignature(this.socketHandler.manager, envelope.getPayload());
                return;
            case 7:
                try {
                    BCLog.d("BCTokenWebSocketManager", MessageBuilder.newBuilder("WebSocket - on cached events: ").append(envelope.getPayload().toString()).toString());
                    // A missing "events" key throws JSONException, which ends the whole batch
                    // through the catch below.
                    JSONArray events = envelope.getPayload().getJSONArray("events");
                    if (events == null) {
                        return;
                    }
                    // The loop replays the array returned by sortByMetaDataId, not the raw one.
                    // Each element is read as a [name, payload] pair.
                    JSONArray buildEventsArray = BCTokenWebSocketMappingKt.sortByMetaDataId(events);
                    for (int index = 0; index < buildEventsArray.length(); index++) {
                        JSONArray event = buildEventsArray.getJSONArray(index);
                        // Entries with fewer than two elements are skipped. Elements past index 1
                        // are ignored.
                        if (event.length() > 1) {
                            // Names must match exactly, and only the seven names below are
                            // replayed; any other entry is skipped. A JSONException on any entry
                            // stops the rest of the batch.
                            String eventName = event.getString(0);
                            if (eventName.compareTo("charge") == 0) {
                                TokenWebSocketManagerImpl.handleCharge(this.socketHandler.manager, event.getJSONObject(1));
                            } else if (eventName.compareTo("order") == 0) {
                                TokenWebSocketManagerImpl.handleApprove(this.socketHandler.manager, event.getJSONObject(1));
                            } else if (eventName.compareTo("notification") == 0) {
                                TokenWebSocketManagerImpl.handleNotification(this.socketHandler.manager, event.getJSONObject(1));
                            } else if (eventName.compareTo("message") == 0) {
                                TokenWebSocketManagerImpl.handleLoyaltyNotification(this.socketHandler.manager, event.getJSONObject(1));
                            } else if (eventName.compareTo("token_burned") == 0) {
                                TokenWebSocketManagerImpl.handleTokenBurned(this.socketHandler.manager, event.getJSONObject(1));
                            } else if (eventName.compareTo("merchant_token_update") == 0) {
                                TokenWebSocketManagerImpl.handleMerchantTokenMessage(this.socketHandler.manager, event.getJSONObject(1));
                            } else if (eventName.compareTo("signature") == 0) {
                                TokenWebSocketManagerImpl.handleSignature(this.socketHandler.manager, event.getJSONObject(1));
                            }
                        }
                    }
                    return;
                } catch (JSONException e) {
                    BCLog.e("BCTokenWebSocketManager", "WebSocket - Failed to handle notifications");
                    return;
                }
            case 8:
                try {
                    // The ping payload is sent back unchanged as the pong payload.
                    BCLog.d("BCTokenWebSocketManager", "WebSocket - on ping: " + envelope.getPayload().toString());
                    Lib__Channel channel = this.socketHandler.manager.channel;
                    // With no channel yet, the ping goes unanswered and no error is raised.
                    if (channel != null) {
                        channel.push("pong", envelope.getPayload());
                        return;
                    }
                    return;
                } catch (IOException e) {
                    BCLog.e("BCTokenWebSocketManager", e.getMessage());
                    return;
                }
        }
    }
}

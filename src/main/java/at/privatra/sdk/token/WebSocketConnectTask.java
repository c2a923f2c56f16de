/*
 * Opens the token service web socket in the background, using the JWT held by the notification
 * store. The JWT header and payload are base64url-decoded and must look like JSON, and the payload
 * claims are copied into a map. The "topic" claim picks the single channel to join. The socket and
 * channel are stored on the manager, the channel gets one handler per event name, and the join
 * reply goes to state listeners. handleResult and handleError only log.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Socket;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebSocketConnectTask extends BCBackgroundTask<Void, Void, Boolean> {
    public final TokenWebSocketManagerImpl manager;

    public WebSocketConnectTask(TokenWebSocketManagerImpl manager) {
        this.manager = manager;
    }

    /**
     * The URL is the environment's socket endpoint with jwt and locale query parameters appended.
     * On STAGING with a non-empty clientId, the staging base endpoint text is replaced by the
     * clientId. Otherwise, for domain BCN, the environment's base endpoint is swapped for the
     * domain's one.
     */
    private String buildSocketEndpoint(String jwtToken) {
        BCTokenManager.Environment environment = manager.environment;
        Context context = manager.context;
        String endpointUrl = environment.getSocketEndpoint(context);
        String clientId;
        if (environment == BCTokenManager.Environment.STAGING && (clientId = manager.clientId) != null && clientId.length() > 0) {
            endpointUrl = endpointUrl.replace(context.getString(R.string.privatra_sdk_token_base_endpoint_staging), clientId);
        } else {
            BCDomain domain = manager.domain;
            if (domain != null && domain == BCDomain.BCN) {
                endpointUrl = endpointUrl.replace(environment.getBaseEndpoint(context), domain.getBaseEndpoint(context, environment));
            }
        }
        // The locale is the enum constant name of the manager's language.
        return endpointUrl + "/websocket?jwt=" + jwtToken + "&locale=" + manager.language.name();
    }

    @Override
    public Boolean handleBackground(Void... params) throws Exception {
        String jwtToken = manager.notificationStore.getJwtToken();
        // split drops trailing empty strings, so "a.b." yields 2 parts and fails here just like
        // "a.b". A null token throws NullPointerException.
        String[] values = jwtToken.split("\\.");
        if (values.length != 3) {
            String errorMessage = "Invalid number of token parts.";
            throw new WakeLockException(errorMessage);
        }

        Map<String, Object> valueMap = new HashMap<>();
        String data;
        try {
            // Decode errors from Base64 throw IllegalArgumentException, which the JSONException
            // catch below does not cover.
            String headerJsonString = new String(Base64.decode(values[0], Base64.URL_SAFE), StandardCharsets.UTF_8);

            // Only a brace-wrapped string is parsed; typ and alg are read when present but their
            // values are not kept.
            if (headerJsonString.startsWith("{") && headerJsonString.endsWith("}")) {
                JSONObject headerJsonObject = new JSONObject(headerJsonString);
                if (!headerJsonObject.isNull("typ")) {
                    headerJsonObject.getString("typ");
                }
                if (!headerJsonObject.isNull("alg")) {
                    headerJsonObject.getString("alg");
                }
            } else {
                String errorMessage = "The header json string doesn't have a valid JSON format.";
                throw new WakeLockException(errorMessage);
            }

            data = new String(Base64.decode(values[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
            if (data.startsWith("{") && data.endsWith("}")) {
                JSONObject valueJsonObject = new JSONObject(data);
                // Each payload claim is copied by key with its JSON type, so a JSON null claim is
                // stored as JSONObject.NULL.
                Iterator iterator = valueJsonObject.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    valueMap.put(key, valueJsonObject.get(key));
                }
            } else {
                String errorMessage = "The header json string doesn't have a valid JSON format.";
                throw new WakeLockException(errorMessage);
            }
        } catch (JSONException e) {
            String errorMessage = "Failed to decode JWT header and/or payload.";
            throw new WakeLockException(errorMessage);
        }

        // The signature part is only decoded, not verified.
        (values[0] + "." + values[1]).getBytes(StandardCharsets.UTF_8);
        Base64.decode(values[2], Base64.URL_SAFE);

        String topic = null;
        String endpointUrl = buildSocketEndpoint(jwtToken);

        // The second test catches a topic that is JSON null, because JSONObject.NULL equals null.
        // A missing or null topic returns false before any socket is created.
        if (valueMap.get("topic") == null || valueMap.get("topic").equals(null)) {
            return false;
        } else {
            // A topic claim that is not a string throws ClassCastException here.
            topic = (String) (valueMap.get("topic"));
        }

        BCLog.d("BCTokenWebSocketManager", "WebSocket - Topic: " + valueMap.get("topic"));

        manager.socket = new Lib__Socket(endpointUrl, manager.certificateSpec);
        // Automatic reconnection is turned off for this socket.
        manager.socket.reconectOnFailure(false);

        // The error and open listeners are attached before connect() runs.
        manager.socket.onError(new ChannelErrorCallback(this, 0));
        manager.socket.onOpen(new WebSocketOpenListener(this));

        manager.socket.connect();

        JSONObject paramMap = new JSONObject();
        // The stored notification id is sent as a string in the join parameters.
        paramMap.put("last_notification_id", String.valueOf(manager.notificationStore.getNotificationId()));

        //just connect to one channel
        manager.channel = manager.socket.chan(topic, paramMap);
        // Ten event names each get a ChannelMessageHandler with a distinct index from 0 to 9; the
        // index is all that tells the handlers apart.
        manager.channel.on("ping", new ChannelMessageHandler(this, 8));
        manager.channel.on("charge", new ChannelMessageHandler(this, 9));
        manager.channel.on("order", new ChannelMessageHandler(this, 0));
        manager.channel.on("notification", new ChannelMessageHandler(this, 1));
        manager.channel.on("message", new ChannelMessageHandler(this, 2));
        manager.channel.on("token_burned", new ChannelMessageHandler(this, 3));
        manager.channel.on("merchant_token_update", new ChannelMessageHandler(this, 4));
        manager.channel.on("merchant_token_confirmation_request", new ChannelMessageHandler(this, 5));
        manager.channel.on("signature", new ChannelMessageHandler(this, 6));
        manager.channel.on("cached_events", new ChannelMessageHandler(this, 7));

        // A join reply of "ok" goes to ChannelStateListener(3), and "error" goes to
        // ChannelStateListener(2).
        manager.channel.join().receive("ok", new ChannelStateListener(3)).receive("error", new ChannelStateListener(2));
        // A result of true means the setup was issued, not that the join succeeded; the join
        // outcome arrives later through the listeners.
        return true;
    }

    @Override
    public void handleError(Exception e) {
        BCLog.e("BCTokenWebSocketManager", e.getMessage());
    }

    @Override
    public void handleResult(Boolean isConnected) {
        BCLog.d("BCTokenWebSocketManager", "WebSocket - connected: " + isConnected);
    }
}

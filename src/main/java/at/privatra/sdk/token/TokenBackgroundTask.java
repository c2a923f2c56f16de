/*
 * Runs one of two jobs, selected by kind. Kind 0 takes a TokenManagerCore and deletes the identity
 * on the server with a DELETE on "wallet" using the session JWT. It then resets local data whether
 * that request succeeds or fails, passing on the reconnect flag. Any other kind takes a
 * TokenWebSocketManagerImpl: it leaves the channel, tears down the socket and clears both fields,
 * then starts a new connection if reconnect is set. The error path repeats the same teardown.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Channel;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Socket;

import java.io.IOException;
import java.util.LinkedHashMap;

public final class TokenBackgroundTask extends BCBackgroundTask<Void, Void, Boolean> {

    public final Object target;
    /**
     * For kind 0 this is only forwarded to resetLocalData; for the socket job it decides whether
     * connectAsync is called after teardown.
     */
    public final boolean reconnect;
    /**
     * 0 selects the delete job and any other value the socket job; target must be of the matching
     * type or the cast fails.
     */
    public final int kind;

    public TokenBackgroundTask(int kind, Object target, boolean reconnect) {
        this.kind = kind;
        this.target = target;
        this.reconnect = reconnect;
    }

    @Override
    public final Boolean handleBackground(Void... params) throws BCRestHttpRequestException, BCTokenSDKLockedException, IOException {
        switch (kind) {
            case 0:
                TokenManagerCore owner = (TokenManagerCore) target;

                final TokenHttpClient requestHelper = owner.httpClient;
                final TokenSession session = owner.session;

                // ************************************************************************************************
                // * Delete identity on server.                                                                   *
                // ************************************************************************************************

                final String jsonWebToken = session.getJwtToken();

                boolean useTlsPin = requestHelper.isHeaderSignatureEnabled();
                requestHelper.applyRootUrl(requestHelper.resolveHost(useTlsPin));

                // The DELETE carries no parameters, so null goes both to the header builder and to
                // the request.
                LinkedHashMap<String, Object> params1 = null;

                BCRestRequest request = new BCRestRequest("wallet", BCRestRequestMethod.DELETE, requestHelper.buildHeaders(useTlsPin, jsonWebToken, "DELETE", "wallet", params1), params1, requestHelper.certificateSpec);

                BCRestResponse response = requestHelper.restTemplate.requestSecureSync(request);
                TokenHttpClient.checkResponse(response);

                return true;
            default:
                TokenWebSocketManagerImpl webSocketManager = (TokenWebSocketManagerImpl) target;
                final Lib__Channel channel = webSocketManager.channel;

                if(channel != null)
                {
                    // The reply to leave is handled later by the listeners, while the manager
                    // drops its channel reference right away.
                    channel.leave().receive("ok", new ChannelStateListener(1)).receive("error", new ChannelStateListener(0));
                }

                try {
                    webSocketManager.channel = null;
                    Lib__Socket socket = webSocketManager.socket;
                    if (socket != null) {
                        // Channels are removed from the socket before it disconnects. An
                        // IOException here is logged and skips clearing the socket field, but the
                        // reconnect check still follows.
                        socket.removeAllChannels();
                        socket.disconnect();
                    }
                    webSocketManager.socket = null;
                    BCLog.d("BCTokenWebSocketManager", "WebSocket - disconnected.");
                } catch (IOException ex) {
                    BCLog.e("BCTokenWebSocketManager", ex.getMessage());
                }

                if(reconnect) {
                    webSocketManager.connectAsync();
                }

                return true;
        }
    }

    @Override
    public final void handleError(Exception error) {

        switch (kind) {
            case 0:
                BCLog.e("BCTokenManager", error.getMessage());

                TokenManagerCore owner = (TokenManagerCore) target;

                // Local data is reset here as well, so the local reset does not depend on the
                // server call succeeding.
                owner.resetLocalData(reconnect);

                break;

            default:
                BCLog.e("BCTokenWebSocketManager", error.getMessage());
                final TokenWebSocketManagerImpl webSocketManager = (TokenWebSocketManagerImpl) target;

                // Same teardown as the background path, so a failure there still ends with the
                // channel and socket references cleared when disconnect succeeds.
                try {
                    webSocketManager.channel = null;
                    Lib__Socket socket = webSocketManager.socket;
                    if (socket != null) {
                        socket.removeAllChannels();
                        socket.disconnect();
                    }
                    webSocketManager.socket = null;
                    BCLog.d("BCTokenWebSocketManager", "WebSocket - disconnected.");
                } catch (IOException ex) {
                    BCLog.e("BCTokenWebSocketManager", ex.getMessage());
                }

                if(reconnect) {
                    webSocketManager.connectAsync();
                }

                break;
        }
    }

    @Override
    public final void handleResult(Boolean result) {
        switch (kind) {
            case 0:
                TokenManagerCore owner = (TokenManagerCore) target;

                // On success, kind 0 resets local data here; the socket job needs nothing more
                // because its work finished in the background.
                owner.resetLocalData(reconnect);

                break;

            default:
                break;
        }
    }
}

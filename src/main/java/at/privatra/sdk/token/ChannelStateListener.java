/*
 * Logs the outcome of a channel join or leave when its message callback fires. The message comes
 * from the state fixed at construction, and the envelope is not read.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

public final class ChannelStateListener implements Lib__IMessageCallback {

    public final int state;

    public ChannelStateListener(int state) {
        this.state = state;
    }

    @Override
    public final void onMessage(Lib__Envelope envelope) {
        // State 0 means a failed leave, 1 a successful leave and 2 a failed join. Any other value,
        // negatives included, logs a successful join.
        switch (state) {
            case 0:
                BCLog.d("BCTokenWebSocketManager", "WebSocket - Unable to leave channel.");
                break;

            case 1:
                BCLog.d("BCTokenWebSocketManager", "WebSocket - Left channel successfully.");
                break;

            case 2:
                BCLog.d("BCTokenWebSocketManager", "WebSocket - Unable to join.");
                break;

            default:
                BCLog.d("BCTokenWebSocketManager", "WebSocket - Joined successfully.");
                break;
        }
    }
}

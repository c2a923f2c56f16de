/*
 * A timer task that runs one of three deferred actions chosen by kind. Kind 0 starts an
 * asynchronous web socket reconnect, kind 1 calls Lib__Channel.a on a channel, and any other kind
 * pushes a heartbeat on a socket.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Channel;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Socket;

import java.io.IOException;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The kind picks the action and fixes the type target must have. 0 is TokenWebSocketManagerImpl, 1
 * is Lib__Channel, and any other kind is Lib__Socket. A mismatch throws ClassCastException.
 */
public final class DelayedActionTask extends TimerTask {
    public final int kind;
    public final Object target;

    public DelayedActionTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                BCLog.d("BCTokenWebSocketManager", "WebSocket - Try reconnect.");
                ((TokenWebSocketManagerImpl) target).connectAsync();
                break;
            case 1:
                try {
                    // An IOException is logged and swallowed, so it never leaves run.
                    Lib__Channel.a((Lib__Channel) target);
                } catch (IOException e) {
                    BCLog.e("Lib_Channel", "Failed to rejoin", e);
                }
                break;
            default:
                BCLog.d("Lib_Socket", "heartbeatTimerTask run");
                Lib__Socket socket = (Lib__Socket) target;
                // A heartbeat is only pushed while the socket is connected. On a disconnected
                // socket this tick does nothing.
                if (socket.isConnected()) {
                    try {
                        // The envelope uses topic "phoenix", event "heartbeat" and an empty JSON
                        // payload. Any exception while pushing is logged and dropped.
                        socket.push(new Lib__Envelope("phoenix", "heartbeat", new JSONObject(), socket.a()));
                    } catch (Exception e) {
                        BCLog.e("Lib_Socket", "Failed to send heartbeat", e);
                    }
                }
                break;
        }
    }
}

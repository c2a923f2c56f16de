/*
 * Handles an error from the channel library in one of two ways, chosen by kind. For kind 0 the
 * target is a WebSocketConnectTask, and the whole connection is retried after five seconds, with a
 * static counter on TokenWebSocketManagerImpl capping retries at 48. For any other kind the target
 * is a channel, which is marked ERRORED and given a delayed action after five seconds.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Channel;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__ChannelState;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IErrorCallback;

import java.util.Timer;
import java.util.TimerTask;

public final class ChannelErrorCallback implements Lib__IErrorCallback {
    public final Object target;

    /**
     * 0 means the target is a WebSocketConnectTask, and any other value means a Lib__Channel; a
     * mismatched target fails with ClassCastException.
     */
    public final int kind;

    public ChannelErrorCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onError(String reason) {
        switch (kind) {
            case 0:
                WebSocketConnectTask webSocketConnectTask = (WebSocketConnectTask) target;

                final TokenWebSocketManagerImpl webSocketManager = webSocketConnectTask.manager;

                int attempts = TokenWebSocketManagerImpl.connectCount;
                // The counter is never reset here. At 47 it becomes 48 and one more retry is
                // scheduled; at 48 nothing happens. So at most 48 retries run, 5 s apart.
                if (attempts < 48) {
                    attempts++;
                    TokenWebSocketManagerImpl.connectCount = attempts;

                    BCLog.d("BCTokenWebSocketManager", MessageBuilder.newBuilder("WebSocket - connection failed, connection attempts: ")
                            .append(TokenWebSocketManagerImpl.connectCount).toString());

                    final Timer timer = new Timer();
                    final TimerTask retryTask = new DelayedActionTask(webSocketManager, 0);
                    // Each failed attempt creates its own Timer, cancelled once its task has run.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                retryTask.run();
                            } finally {
                                timer.cancel();
                            }
                        }
                    }, 5000);
                }
                break;
            default:
                Lib__Channel channel = (Lib__Channel) target;
                channel.state = Lib__ChannelState.ERRORED;

                channel.scheduleTask(new DelayedActionTask(channel, 1), 5000);
                break;
        }
    }

}

/*
 * connect() first drops any current WebSocket and timer, then opens a new socket with an unlimited
 * read timeout; opened() and failed() ignore a socket that is no longer the current one. Pushes
 * made while the socket is not open are queued as JSON text, and opened() flushes them in order
 * and starts the periodic heartbeat task on the socket's timer. Each decoded incoming message goes
 * to every channel whose isMember accepts it. A failure marks all channels ERRORED before the
 * error callbacks run.
 */
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import at.privatra.sdk.core.network.BCRestRequestCertificateSpec;
import at.privatra.sdk.core.network.BCRestSSLSocketFactory;
import at.privatra.sdk.token.BCLog;
import at.privatra.sdk.token.DelayedActionTask;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Replacement (stubs/) for the Phoenix channel client: a Phoenix socket (JSON serializer, protocol
 * 1.0) over OkHttp's WebSocket, with the client certificate of the given spec on wss. Messages
 * pushed before the socket opens are sent when it opens; a heartbeat goes every 30 seconds; on a
 * failure (or a close by the server) the error callbacks run and, when reconnect on failure is set, it reconnects after
 * 5 seconds.
 */
public class Lib__Socket {

    public static final long HEARTBEAT_MILLIS = 30000;
    public static final long RECONNECT_MILLIS = 5000;

    public final String endpoint;
    public final BCRestRequestCertificateSpec certificateSpec;
    private final List<Lib__Channel> channels = new CopyOnWriteArrayList<>();
    private final List<Lib__IErrorCallback> errorCallbacks = new CopyOnWriteArrayList<>();
    private final List<Lib__ISocketOpenCallback> openCallbacks = new CopyOnWriteArrayList<>();
    private final List<String> sendBuffer = new ArrayList<>();
    private final AtomicLong ref = new AtomicLong();
    private boolean reconnectOnFailure = true;
    private volatile boolean open;
    private WebSocket webSocket;
    private Timer timer;

    public Lib__Socket(String endpoint, BCRestRequestCertificateSpec certificateSpec) {
        this.endpoint = endpoint;
        this.certificateSpec = certificateSpec;
    }

    public Lib__Socket reconectOnFailure(boolean reconnect) {
        this.reconnectOnFailure = reconnect;
        return this;
    }

    public Lib__Socket onError(Lib__IErrorCallback callback) {
        errorCallbacks.add(callback);
        return this;
    }

    public Lib__Socket onOpen(Lib__ISocketOpenCallback callback) {
        openCallbacks.add(callback);
        return this;
    }

    /**
     * The next message ref.
     */
    public String a() {
        return String.valueOf(ref.incrementAndGet());
    }

    public boolean isConnected() {
        return open;
    }

    public Lib__Channel chan(String topic, JSONObject params) {
        Lib__Channel channel = new Lib__Channel(topic, params, this);
        channels.add(channel);
        return channel;
    }

    public void remove(Lib__Channel channel) {
        channels.remove(channel);
        channel.close();
    }

    public void removeAllChannels() {
        for (Lib__Channel channel : channels) {
            channel.close();
        }
        channels.clear();
    }

    public synchronized void connect() throws IOException {
        disconnectSocket();
        OkHttpClient.Builder builder = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS);
        if (endpoint.startsWith("wss")) {
            try {
                BCRestSSLSocketFactory factories = new BCRestSSLSocketFactory();
                SSLSocketFactory socketFactory = factories.getSSLSocketFactory(certificateSpec);
                X509TrustManager trustManager = factories.getTrustManager();
                builder.sslSocketFactory(socketFactory, trustManager);
            } catch (Exception e) {
                throw new IOException("Failed to set up TLS for the socket.", e);
            }
        }
        timer = new Timer("Lib__Socket", true);
        webSocket = builder.build().newWebSocket(new Request.Builder().url(endpoint).build(), new Listener());
    }

    public synchronized void disconnect() throws IOException {
        disconnectSocket();
    }

    private void disconnectSocket() {
        if (webSocket != null) {
            webSocket.close(1000, "disconnect");
            webSocket = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        open = false;
    }

    /**
     * Sends the message now, or when the socket opens.
     */
    public synchronized void push(Lib__Envelope envelope) throws IOException {
        String text;
        try {
            text = envelope.toJson();
        } catch (Exception e) {
            throw new IOException("Failed to encode message.", e);
        }
        if (open && webSocket != null) {
            webSocket.send(text);
        } else {
            sendBuffer.add(text);
        }
    }

    private synchronized void opened(WebSocket socket) {
        if (socket != webSocket) {
            return;
        }
        open = true;
        for (String text : sendBuffer) {
            socket.send(text);
        }
        sendBuffer.clear();
        timer.schedule(new DelayedActionTask(this, 3), HEARTBEAT_MILLIS, HEARTBEAT_MILLIS);
    }

    private void failed(WebSocket socket, String reason) {
        synchronized (this) {
            if (socket != webSocket) {
                return;
            }
            disconnectSocket();
        }
        for (Lib__Channel channel : channels) {
            channel.state = Lib__ChannelState.ERRORED;
        }
        for (Lib__IErrorCallback callback : errorCallbacks) {
            callback.onError(reason);
        }
        if (reconnectOnFailure) {
            new Timer("Lib__Socket-reconnect", true).schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        connect();
                    } catch (IOException e) {
                        BCLog.e("Lib_Socket", "Failed to reconnect", e);
                    }
                }
            }, RECONNECT_MILLIS);
        }
    }

    private final class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            opened(socket);
            for (Lib__ISocketOpenCallback callback : openCallbacks) {
                callback.onOpen();
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            Lib__Envelope envelope;
            try {
                envelope = Lib__Envelope.fromJson(text);
            } catch (Exception e) {
                BCLog.e("Lib_Socket", "Failed to decode message: " + text);
                return;
            }
            for (Lib__Channel channel : channels) {
                if (channel.isMember(envelope)) {
                    channel.trigger(envelope);
                }
            }
        }

        /**
         * The server closes the connection: a failure of the socket, as for a dropped connection.
         */
        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            failed(socket, "closed by server: " + code);
        }

        /**
         * A close of the current socket that this side did not ask for (a close asked for here clears the socket
         * first) is a failure too.
         */
        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            failed(socket, "closed: " + code);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            failed(socket, String.valueOf(t.getMessage()));
        }
    }
}

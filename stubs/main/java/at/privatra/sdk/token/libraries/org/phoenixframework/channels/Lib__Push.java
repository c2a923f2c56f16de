/*
 * send() draws a new ref from the socket, files the push under it in the channel's pending map,
 * sends it and schedules onTimeout; onReply marks the push replied and runs the hooks for the
 * reply's status, and onTimeout runs the timeout hooks unless a reply came or a later send changed
 * the ref.
 */
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Replacement (stubs/) for the Phoenix channel client: one message pushed on a channel, waiting for
 * the server's reply (phx_reply with the same ref); calls the hooks for the reply's status, or the
 * timeout hooks when no reply comes within the timeout.
 */
public class Lib__Push {

    public static final long DEFAULT_TIMEOUT_MILLIS = 10000;

    public final Lib__Channel channel;
    public final String event;
    public final JSONObject payload;
    public final long timeoutMillis;
    public String ref;
    public boolean replied;
    private final Map<String, List<Lib__IMessageCallback>> hooks = new HashMap<>();
    private final List<Lib__ITimeoutCallback> timeoutHooks = new ArrayList<>();

    public Lib__Push(Lib__Channel channel, String event, JSONObject payload, long timeoutMillis) {
        this.channel = channel;
        this.event = event;
        this.payload = payload;
        this.timeoutMillis = timeoutMillis;
    }

    public synchronized Lib__Push receive(String status, Lib__IMessageCallback callback) {
        List<Lib__IMessageCallback> list = hooks.get(status);
        if (list == null) {
            list = new ArrayList<>();
            hooks.put(status, list);
        }
        list.add(callback);
        return this;
    }

    public synchronized Lib__Push timeout(Lib__ITimeoutCallback callback) {
        timeoutHooks.add(callback);
        return this;
    }

    /**
     * Sends the push with a new ref and starts the timeout.
     */
    public void send() throws IOException {
        ref = channel.socket.a();
        replied = false;
        channel.pending.put(ref, this);
        channel.socket.push(new Lib__Envelope(channel.topic, event, payload, ref));
        final String sentRef = ref;
        channel.scheduleTask(new TimerTask() {
            @Override
            public void run() {
                onTimeout(sentRef);
            }
        }, timeoutMillis);
    }

    void onReply(Lib__Envelope envelope) {
        List<Lib__IMessageCallback> matching;
        synchronized (this) {
            replied = true;
            List<Lib__IMessageCallback> list = hooks.get(envelope.getReplyStatus());
            matching = list == null ? new ArrayList<Lib__IMessageCallback>() : new ArrayList<>(list);
        }
        for (Lib__IMessageCallback callback : matching) {
            callback.onMessage(envelope);
        }
    }

    void onTimeout(String sentRef) {
        List<Lib__ITimeoutCallback> matching;
        synchronized (this) {
            if (replied || !sentRef.equals(ref)) {
                return;
            }
            channel.pending.remove(sentRef);
            matching = new ArrayList<>(timeoutHooks);
        }
        for (Lib__ITimeoutCallback callback : matching) {
            callback.onTimeout();
        }
    }
}

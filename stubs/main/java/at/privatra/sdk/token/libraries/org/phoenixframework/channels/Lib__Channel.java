/*
 * State is held in a volatile field that join, its ok reply, leave, close and phx_close set. The
 * method a rejoins only an ERRORED channel on a connected socket. trigger removes the push stored
 * under a phx_reply's ref and hands the reply to it, so a second reply with that ref finds
 * nothing. Any other event goes to a copy of that event's callbacks, and off drops all of an
 * event's callbacks.
 */
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import at.privatra.sdk.token.ChannelErrorCallback;

/**
 * Replacement (stubs/) for the Phoenix channel client: a channel (topic) on a socket. Joins with
 * phx_join and its parameters, hands incoming events to the callbacks bound with on(), replies to
 * their pushes, leaves with phx_leave; on a channel error (phx_error or a failed join) it is
 * marked ERRORED and rejoined after a delay.
 */
public class Lib__Channel {

    public final String topic;
    public final JSONObject params;
    public final Lib__Socket socket;
    public volatile Lib__ChannelState state = Lib__ChannelState.CLOSED;
    final Map<String, Lib__Push> pending = new ConcurrentHashMap<>();
    private final Map<String, List<Lib__IMessageCallback>> bindings = new ConcurrentHashMap<>();
    private final Timer timer = new Timer("Lib__Channel", true);
    private final Lib__IErrorCallback errorCallback;

    public Lib__Channel(String topic, JSONObject params, Lib__Socket socket) {
        this.topic = topic;
        this.params = params;
        this.socket = socket;
        this.errorCallback = new ChannelErrorCallback(this, 1);
    }

    public Lib__Channel on(String event, Lib__IMessageCallback callback) {
        List<Lib__IMessageCallback> list = bindings.get(event);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            bindings.put(event, list);
        }
        list.add(callback);
        return this;
    }

    public Lib__Channel off(String event) {
        bindings.remove(event);
        return this;
    }

    public Lib__Push join() throws IOException {
        state = Lib__ChannelState.JOINING;
        Lib__Push push = new Lib__Push(this, "phx_join", params, Lib__Push.DEFAULT_TIMEOUT_MILLIS);
        push.receive("ok", new Lib__IMessageCallback() {
            @Override
            public void onMessage(Lib__Envelope envelope) {
                state = Lib__ChannelState.JOINED;
            }
        }).receive("error", new Lib__IMessageCallback() {
            @Override
            public void onMessage(Lib__Envelope envelope) {
                errorCallback.onError("join failed");
            }
        }).timeout(new Lib__ITimeoutCallback() {
            @Override
            public void onTimeout() {
                errorCallback.onError("join timed out");
            }
        });
        push.send();
        return push;
    }

    public Lib__Push leave() throws IOException {
        state = Lib__ChannelState.CLOSED;
        Lib__Push push = new Lib__Push(this, "phx_leave", new JSONObject(), Lib__Push.DEFAULT_TIMEOUT_MILLIS);
        push.send();
        return push;
    }

    public Lib__Push push(String event, JSONObject payload) throws IOException {
        Lib__Push push = new Lib__Push(this, event, payload, Lib__Push.DEFAULT_TIMEOUT_MILLIS);
        push.send();
        return push;
    }

    public boolean isMember(Lib__Envelope envelope) {
        return topic.equals(envelope.getTopic());
    }

    public void scheduleTask(TimerTask task, long delayMillis) {
        timer.schedule(task, delayMillis);
    }

    /**
     * Rejoins an errored channel while its socket is connected.
     */
    public static void a(Lib__Channel channel) throws IOException {
        if (channel.state == Lib__ChannelState.ERRORED && channel.socket.isConnected()) {
            channel.join();
        }
    }

    /**
     * A message of this channel's topic, from the socket.
     */
    void trigger(Lib__Envelope envelope) {
        String event = envelope.getEvent();
        if ("phx_reply".equals(event)) {
            Lib__Push push = envelope.getRef() == null ? null : pending.remove(envelope.getRef());
            if (push != null) {
                push.onReply(envelope);
            }
            return;
        }
        if ("phx_error".equals(event)) {
            errorCallback.onError("channel error");
            return;
        }
        if ("phx_close".equals(event)) {
            state = Lib__ChannelState.CLOSED;
            return;
        }
        List<Lib__IMessageCallback> list = bindings.get(event);
        if (list != null) {
            for (Lib__IMessageCallback callback : new ArrayList<>(list)) {
                callback.onMessage(envelope);
            }
        }
    }

    void close() {
        state = Lib__ChannelState.CLOSED;
        timer.cancel();
    }
}

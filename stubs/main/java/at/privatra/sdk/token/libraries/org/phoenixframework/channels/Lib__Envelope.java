/*
 * fromJson turns a missing payload into an empty object and a null or absent ref into null, which
 * toJson writes back as JSON null.
 */
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement (stubs/) for the Phoenix channel client: one message of the Phoenix wire protocol
 * (JSON object with topic, event, payload, ref).
 */
public class Lib__Envelope {

    public final String topic;
    public final String event;
    public final JSONObject payload;
    public final String ref;

    public Lib__Envelope(String topic, String event, JSONObject payload, String ref) {
        this.topic = topic;
        this.event = event;
        this.payload = payload;
        this.ref = ref;
    }

    public static Lib__Envelope fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        return new Lib__Envelope(json.optString("topic", null), json.optString("event", null),
                json.optJSONObject("payload") != null ? json.getJSONObject("payload") : new JSONObject(),
                json.isNull("ref") ? null : json.getString("ref"));
    }

    public String toJson() throws JSONException {
        return new JSONObject().put("topic", topic).put("event", event).put("payload", payload)
                .put("ref", ref == null ? JSONObject.NULL : ref).toString();
    }

    public String getTopic() {
        return topic;
    }

    public String getEvent() {
        return event;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public String getRef() {
        return ref;
    }

    /**
     * The reply's status ("ok"/"error") of a phx_reply.
     */
    public String getReplyStatus() {
        return payload.optString("status", null);
    }
}

/*
 * Answers platform-channel calls about recorders, and kind chooses one of four actions. Kind 0
 * passes four nullable numbers to g2_2.a. Kinds 1 and 2 look up a Recorder in g2_2's instance
 * manager and read its aspect ratio or target video bit rate. Any other kind passes an id and a
 * string to g2_2.b. Each call sends a single reply, holding the result at index 0 or the list from
 * MessageErrors.wrapError.
 */
package io.flutter.plugins.camerax;

import androidx.camera.video.Recorder;

import java.util.ArrayList;
import java.util.Objects;

import messages.MessageErrors;

public final class RecorderMessageHandler implements channels.IncomingMessageHandler {
    public final int kind;
    /**
     * Must be a g2_2 at call time. Every action casts to it inside the try, so any other
     * implementation produces an error reply instead of an uncaught exception.
     */
    public final RecorderApi api;

    public RecorderMessageHandler(RecorderApi recorderApi, int kind) {
        this.kind = kind;
        this.api = recorderApi;
    }

    @Override // channels.IncomingMessageHandler
    public final void handleMessage(Object obj, replies.ChannelEventListener reply) {
        switch (this.kind) {
            case 0: {
                RecorderApi recorderApi = this.api;
                ArrayList<Object> data = new ArrayList<>();
                // The list reads sit outside the try. A shorter list or a non-number element
                // throws to the caller instead of becoming an error reply.
                ArrayList list = (ArrayList) obj;
                Number number = (Number) list.get(0);
                Number number2 = (Number) list.get(1);
                Number number3 = (Number) list.get(2);
                Number number4 = (Number) list.get(3);
                try {
                    Long id = number == null ? null : Long.valueOf(number.longValue());
                    Long width = number2 == null ? null : Long.valueOf(number2.longValue());
                    Long height = number3 == null ? null : Long.valueOf(number3.longValue());
                    ((g2_2) recorderApi).a(id, width, height, number4 == null ? null : Long.valueOf(number4.longValue()));
                    data.add(0, null);
                } catch (Throwable error) {
                    data = MessageErrors.wrapError(error);
                }
                reply.send(data);
                return;
            }
            case 1: {
                RecorderApi recorderApi2 = this.api;
                ArrayList<Object> data = new ArrayList<>();
                Number number5 = (Number) ((ArrayList) obj).get(0);
                try {
                    Long id2 = number5 == null ? null : Long.valueOf(number5.longValue());
                    t1_2 instanceManager = ((g2_2) recorderApi2).a;
                    Object recorder = instanceManager.f(id2);
                    // A null id, or an id with nothing stored under it, fails here and is sent
                    // back as an error.
                    Objects.requireNonNull(recorder);
                    int aspectRatio = ((Recorder) recorder).getAspectRatio();
                    // The int is widened to Long for the reply; for example, 1 becomes 1L.
                    data.add(0, Long.valueOf(aspectRatio));
                } catch (Throwable error) {
                    data = MessageErrors.wrapError(error);
                }
                reply.send(data);
                return;
            }
            case 2: {
                RecorderApi recorderApi3 = this.api;
                ArrayList<Object> data = new ArrayList<>();
                Number number6 = (Number) ((ArrayList) obj).get(0);
                try {
                    Long id3 = number6 == null ? null : Long.valueOf(number6.longValue());
                    t1_2 instanceManager = ((g2_2) recorderApi3).a;
                    Object recorder = instanceManager.f(id3);
                    Objects.requireNonNull(recorder);
                    // Same lookup as the aspect-ratio action, but reading the target video
                    // encoding bit rate.
                    int bitRate = ((Recorder) recorder).getTargetVideoEncodingBitRate();
                    data.add(0, Long.valueOf(bitRate));
                } catch (Throwable error) {
                    data = MessageErrors.wrapError(error);
                }
                reply.send(data);
                return;
            }
            default: {
                RecorderApi recorderApi4 = this.api;
                ArrayList<Object> data = new ArrayList<>();
                ArrayList list2 = (ArrayList) obj;
                Number number7 = (Number) list2.get(0);
                // The string cast runs outside the try, so a non-string second element throws to
                // the caller.
                String qualitySwitchMap = (String) list2.get(1);
                try {
                    Long id4 = number7 == null ? null : Long.valueOf(number7.longValue());
                    data.add(0, ((g2_2) recorderApi4).b(id4, qualitySwitchMap));
                } catch (Throwable error) {
                    data = MessageErrors.wrapError(error);
                }
                reply.send(data);
                return;
            }
        }
    }
}

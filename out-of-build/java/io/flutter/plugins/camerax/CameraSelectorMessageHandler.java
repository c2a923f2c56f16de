/*
 * Answers platform-channel calls for camera selectors in two ways chosen by kind. Kind 0 builds a
 * CameraSelector and stores it under a caller-given id. Any other kind passes an id and a list to
 * m_2.a and replies with the list it returns. Every call replies once, with the result at index 0
 * or a wrapped error.
 */
package io.flutter.plugins.camerax;

import androidx.camera.core.CameraSelector;

import java.util.ArrayList;
import java.util.List;

import messages.MessageErrors;

public final class CameraSelectorMessageHandler implements channels.IncomingMessageHandler {
    public final int kind;
    public final m_2 api;

    public CameraSelectorMessageHandler(m_2 selectorApi, int kind) {
        this.kind = kind;
        this.api = selectorApi;
    }

    @Override // channels.IncomingMessageHandler
    public final void handleMessage(Object obj, replies.ChannelEventListener reply) {
        switch (this.kind) {
            case 0: {
                m_2 camSelApi = this.api;
                ArrayList<Object> data = new ArrayList<>();
                ArrayList list = (ArrayList) obj;
                Number number = (Number) list.get(0);
                Number number2 = (Number) list.get(1);
                try {
                    Long id = number == null ? null : Long.valueOf(number.longValue());
                    Long lensFacing = number2 == null ? null : Long.valueOf(number2.longValue());
                    CameraSelector.Builder builder = new CameraSelector.Builder();
                    // Lens facing is optional. With null, the builder keeps no facing requirement;
                    // a value such as 1 is narrowed with intValue before requireLensFacing.
                    if (lensFacing != null) {
                        builder = builder.requireLensFacing(lensFacing.intValue());
                    }
                    CameraSelector cameraSelector = builder.build();
                    // Unboxing throws for a null id, so the selector is built but never stored and
                    // the caller gets an error reply.
                    long selectorId = id;
                    camSelApi.a.a(selectorId, cameraSelector);
                    // The action has no result, so the success reply is a one-element list holding
                    // null.
                    data.add(0, null);
                } catch (Throwable error) {
                    data = MessageErrors.wrapError(error);
                }
                reply.send(data);
                return;
            }
            default: {
                m_2 camSelApi2 = this.api;
                ArrayList<Object> data2 = new ArrayList<>();
                ArrayList list2 = (ArrayList) obj;
                Number number3 = (Number) list2.get(0);
                // This cast runs outside the try, so a non-list second argument throws to the
                // caller instead of producing an error reply.
                List cameraInfos = (List) list2.get(1);
                try {
                    Long id2 = number3 == null ? null : Long.valueOf(number3.longValue());
                    List filtered = camSelApi2.a(id2, cameraInfos);
                    data2.add(0, filtered);
                } catch (Throwable error) {
                    data2 = MessageErrors.wrapError(error);
                }
                reply.send(data2);
                return;
            }
        }
    }
}

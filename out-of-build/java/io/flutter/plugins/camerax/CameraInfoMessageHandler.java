/*
 * Answers platform-channel calls about a camera's info, and the kind fixed at construction chooses
 * one of four actions. Each action reads an instance id from index 0 of the argument list and
 * works through the shared CardStore. Each call sends one reply: a list holding the result at
 * index 0, or the list built by MessageErrors.wrapError when anything inside the try throws.
 */
package io.flutter.plugins.camerax;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraState;
import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Objects;

import messages.MessageErrors;

public final class CameraInfoMessageHandler implements channels.IncomingMessageHandler {
    /**
     * Selects the action: 0 reads sensor rotation, 1 observes camera state, 2 calls getStateInfo,
     * and any other value calls getDetailInfo.
     */
    public final int kind;
    public final cards.CardStore api;

    public CameraInfoMessageHandler(int kind, cards.CardStore cardStore) {
        this.kind = kind;
        this.api = cardStore;
    }

    @Override // channels.IncomingMessageHandler
    public final void handleMessage(Object obj, replies.ChannelEventListener reply) {
        switch (this.kind) {
            case 0: {
                cards.CardStore store = this.api;
                ArrayList<Object> data = new ArrayList<>();
                // The argument cast and element read run before the try. A message that is not a
                // list with an element 0 therefore throws to the caller instead of being wrapped
                // as an error reply.
                Number number = (Number) ((ArrayList) obj).get(0);
                try {
                    // A null number gives a null id. A missing or stale id makes requireNonNull
                    // throw, and the catch turns that into an error reply.
                    Long id = number == null ? null : Long.valueOf(number.longValue());
                    t1_2 instanceManager = (t1_2) store.instanceManager;
                    Object cameraInfo = instanceManager.f(id);
                    Objects.requireNonNull(cameraInfo);
                    int rotation = ((CameraInfo) cameraInfo).getSensorRotationDegrees();
                    // The int degrees are widened to Long for the reply; for example, 90 is sent
                    // back as 90L.
                    data.add(0, Long.valueOf(rotation));
                } catch (Throwable error) {
                    data = MessageErrors.wrapError(error);
                }
                reply.send(data);
                return;
            }
            case 1: {
                cards.CardStore store = this.api;
                ArrayList<Object> data = new ArrayList<>();
                Number number = (Number) ((ArrayList) obj).get(0);
                try {
                    Long id = number == null ? null : Long.valueOf(number.longValue());
                    // Unboxing here throws NullPointerException for a null id, and the catch turns
                    // that into an error reply.
                    long identifier = id;
                    t1_2 instanceManager = (t1_2) store.instanceManager;
                    Object cameraInfo = instanceManager.f(identifier);
                    Objects.requireNonNull(cameraInfo);
                    LiveData<CameraState> cameraState = ((CameraInfo) cameraInfo).getCameraState();
                    v0_2 stateType = v0_2.CAMERA_STATE;
                    callbacks.StateCallback callback = new callbacks.StateCallback(18);
                    adapters.AsyncCodecAdapterFactory observers = (adapters.AsyncCodecAdapterFactory) store.observers;
                    // The observer is attached through the shared observers object before the
                    // reply is built, so it is already registered when the caller gets its answer.
                    observers.observe(cameraState, stateType, callback);
                    // The reply carries whatever instanceManager.e returns for this LiveData, not
                    // the LiveData itself.
                    data.add(0, instanceManager.e(cameraState));
                } catch (Throwable error) {
                    data = MessageErrors.wrapError(error);
                }
                reply.send(data);
                return;
            }
            case 2: {
                cards.CardStore store = this.api;
                ArrayList<Object> data = new ArrayList<>();
                Number number = (Number) ((ArrayList) obj).get(0);
                try {
                    Long id = number == null ? null : Long.valueOf(number.longValue());
                    data.add(0, store.getStateInfo(id));
                } catch (Throwable error) {
                    data = MessageErrors.wrapError(error);
                }
                reply.send(data);
                return;
            }
            // Any kind other than 0, 1 or 2 lands here and asks the store for getDetailInfo.
            default: {
                cards.CardStore store = this.api;
                ArrayList<Object> data = new ArrayList<>();
                Number number = (Number) ((ArrayList) obj).get(0);
                try {
                    Long id = number == null ? null : Long.valueOf(number.longValue());
                    data.add(0, store.getDetailInfo(id));
                } catch (Throwable error) {
                    data = MessageErrors.wrapError(error);
                }
                reply.send(data);
                return;
            }
        }
    }
}

/*
 * Routes Handler messages to one of three receivers chosen by kind: the auto-focus manager (0),
 * the frame loader (1), or, for any other kind, an IPC connection whose pending requests are
 * completed from the reply. The returned boolean tells the Handler whether the message was
 * consumed, and false leaves it counted as unhandled.
 */
package app.dispatch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import at.privatra.sdk.token.InvalidTokenFormatException;
import at.privatra.sdk.ui.libraries.com.journeyapps.barcodescanner.camera.Lib__AutoFocusManager;

public final class MessageCallback implements Handler.Callback {
    public final int kind;
    public final Object target;

    public MessageCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    // Hands the message to the target selected by kind.
    @Override
    public final boolean handleMessage(Message message) {
        switch (this.kind) {
            case 0: { // at.privatra.sdk.ui.libraries.com.journeyapps.barcodescanner.camera.Lib__AutoFocusManager
                int what = message.what;
                Lib__AutoFocusManager manager = (Lib__AutoFocusManager) this.target;
                // getClass() throws NullPointerException for a null target before the message is
                // examined.
                manager.getClass();
                boolean handled = false;
                // Only what == 1 is consumed, by calling b(); every other code returns false.
                if (what == 1) {
                    manager.b();
                    handled = true;
                }
                return handled;
            }
            case 1: {
                int what = message.what;
                frames.FrameLoader loader = (frames.FrameLoader) this.target;
                boolean handled = false;
                if (what == 1) {
                    Object payload = message.obj;
                    frames.FrameTarget frame = (frames.FrameTarget) payload;
                    loader.onFrameReady(frame);
                    handled = true;
                } else if (what == 2) {
                    Object payload = message.obj;
                    frames.FrameTarget frame = (frames.FrameTarget) payload;
                    loader.targetManager.clear(frame);
                }
                return handled;
            }
            default: {
                // Incoming IPC response
                int requestId = message.arg1;
                // The debug line is built only when level 3 (Log.DEBUG) is enabled for the tag.
                if (Log.isLoggable("MessengerIpcClient", 3)) {
                    StringBuilder sb = new StringBuilder("Received response to request: ");
                    sb.append(requestId);
                    Log.d("MessengerIpcClient", sb.toString());
                }
                ipc.IpcConnection connection = (ipc.IpcConnection) this.target;
                ipc.IpcRequest request;
                // Lookup and removal happen under the connection's lock. An unknown id is logged
                // but still reported as handled, and unbindIfIdle() runs only after the request
                // has left the map.
                synchronized (connection) {
                    request = (ipc.IpcRequest) connection.pendingRequests.get(requestId);
                    if (request == null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Received response for unknown request: ");
                        sb.append(requestId);
                        Log.w("MessengerIpcClient", sb.toString());
                        return true;
                    }
                    connection.pendingRequests.remove(requestId);
                    connection.unbindIfIdle();
                }
                Bundle bundle = message.getData();
                // A reply flagged unsupported fails the request whatever its response type.
                if (bundle.getBoolean("unsupported", false)) {
                    request.fail(new InvalidTokenFormatException("Not supported by GmsCore", null));
                    return true;
                }
                switch (request.responseType) {
                    // Response type 0 is one-way: it finishes with null only when ack is true, and
                    // otherwise fails.
                    case 0: {
                        if (bundle.getBoolean("ack", false)) {
                            request.finish(null);
                            return true;
                        }
                        InvalidTokenFormatException exc = new InvalidTokenFormatException("Invalid response to one way request", null);
                        request.fail(exc);
                        return true;
                    }
                    default: {
                        // Any other type finishes with the data bundle, or with Bundle.EMPTY when
                        // that bundle is absent, so finish() never receives null here.
                        Bundle payload = bundle.getBundle("data");
                        Bundle result = payload;
                        if (payload == null) result = Bundle.EMPTY;
                        request.finish(result);
                        return true;
                    }
                }
            }
        }
    }
}

/*
 * Performs one camera step chosen by kind: kind 0 opens the camera through field c, and any other
 * kind sets preview display b on c and then starts the preview. Failures never leave run(). Each
 * one is logged and, when handler d exists, also sent to that handler as a camera-error message
 * whose obj is the exception.
 */
package app.dispatch;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.libraries.com.journeyapps.barcodescanner.camera.Lib__CameraInstance;

public final class CameraStartRunnable implements Runnable {
    public final int kind;
    public final Lib__CameraInstance camera;

    public CameraStartRunnable(Lib__CameraInstance camera, int kind) {
        this.kind = kind;
        this.camera = camera;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> {
                Lib__CameraInstance inst = this.camera;
                try {
                    Log.d("Lib__CameraInstance", "Opening camera");
                    inst.c.open();
                } catch (Exception error) {
                    // With no handler the failure reaches only the log, and no message is sent.
                    Handler handler = inst.d;
                    if (handler != null) {
                        Message msg = handler.obtainMessage(R.id.lib__zxing_camera_error, error);
                        msg.sendToTarget();
                    }
                    Log.e("Lib__CameraInstance", "Failed to open camera", error);
                }
            }
            default -> {
                Lib__CameraInstance inst = this.camera;
                try {
                    Log.d("Lib__CameraInstance", "Starting preview");
                    // The display is set before startPreview() is called, and a failure in either
                    // call is reported with the same preview message.
                    inst.c.setPreviewDisplay(inst.b);
                    inst.c.startPreview();
                } catch (Exception error) {
                    Handler handler = inst.d;
                    if (handler != null) {
                        handler.obtainMessage(R.id.lib__zxing_camera_error, error).sendToTarget();
                    }
                    Log.e("Lib__CameraInstance", "Failed to start preview", error);
                }
            }
        }
    }
}

/*
 * Receives auto-focus results and, ignoring both success and camera, posts a kind-0
 * DispatchRunnable to the focus manager's handler e, so the follow-up runs on that handler rather
 * than inside the callback.
 */
package app.dispatch;

import android.hardware.Camera;

import at.privatra.sdk.ui.libraries.com.journeyapps.barcodescanner.camera.Lib__AutoFocusManager;

public final class AutoFocusListener implements Camera.AutoFocusCallback {
    public final Lib__AutoFocusManager focusManager;

    public AutoFocusListener(Lib__AutoFocusManager focusManager) {
        this.focusManager = focusManager;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
        Lib__AutoFocusManager manager = this.focusManager;
        manager.e.post(new DispatchRunnable(this, 0));
    }
}

/*
 * Runs one 400 ms vibration at the default strength, doing nothing when there is no activity or
 * the device cannot vibrate.
 */
package at.privatra.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * The short vibration of the wallet screens (payment results, loyalty notifications, the mini-app's
 * vibrate call).
 */
public final class HapticFeedbackHelper {

    private static final long DURATION_MS = 400;

    private HapticFeedbackHelper() {
    }

    public static void vibrate(Activity activity) {
        if (activity == null) {
            return;
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // Stops any vibration already running, so quick repeats restart the pulse instead of
        // overlapping.
        vibrator.cancel();
        // VibrationEffect exists from API 26 on; older devices take the duration-only overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(DURATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(DURATION_MS);
        }
    }
}

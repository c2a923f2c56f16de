/*
 * Runs a fixed action chosen by kind. Kind 0 does nothing, kind 1 calls the static
 * DefaultSurfaceProcessor.a(), kind 2 throws FirebaseCrashlyticsTestCrash, and any other kind
 * reads a static field and discards the value.
 */
package app.runnables;

import androidx.camera.core.processing.DefaultSurfaceProcessor;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import io.flutter.plugins.firebase.crashlytics.FirebaseCrashlyticsTestCrash;

public final class DeferredTask implements Runnable {
    public final int kind;

    public DeferredTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> {
            }
            case 1 ->
                DefaultSurfaceProcessor.a();
            // The exception propagates out of run() on whichever thread executes the task.
            case 2 ->
                throw new FirebaseCrashlyticsTestCrash();
            default -> {
                int value = AlarmManagerSchedulerBroadcastReceiver.a;
            }
        }
    }

    private final void idle() {
        return;
    }
}

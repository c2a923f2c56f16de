/*
 * Applies one boolean to a target chosen by kind. Kind 0 sets the torch of a camera instance, kind
 * 1 sets the analytics runtime's default data-collection setting, kind 2 sets the torch through an
 * ambient light manager, and any other kind sets an inactivity timer held in a ValueHolder.
 * Despite its name, torchOn carries the flag for all four, and the arrow cases never fall through.
 */
package app.dispatch;

import analytics.AnalyticsApi;
import analytics.AnalyticsLogger;
import analytics.AnalyticsRuntime;
import analytics.ValueHolder;

import at.privatra.sdk.ui.libraries.com.google.zxing.client.android.Lib__AmbientLightManager;
import at.privatra.sdk.ui.libraries.com.google.zxing.client.android.Lib__InactivityTimer;
import at.privatra.sdk.ui.libraries.com.journeyapps.barcodescanner.camera.Lib__CameraInstance;

public final class StateRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean torchOn;

    public StateRunnable(int kind, Object target, boolean torchOn) {
        this.kind = kind;
        this.target = target;
        this.torchOn = torchOn;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 ->
                ((Lib__CameraInstance) this.target).c.setTorch(this.torchOn);
            case 1 -> {
                AnalyticsApi state = (AnalyticsApi) this.target;
                AnalyticsRuntime app = (AnalyticsRuntime) state.runtime;
                // The effective status is captured before the default is overwritten, so the
                // checks below can compare the values from before and after; a null default counts
                // as false.
                boolean wasAnalyticsStorageEnabled = app.isDataCollectionEnabled();
                Boolean bool = app.defaultDataCollection;
                boolean oldValue = bool != null && app.defaultDataCollection.booleanValue();
                Boolean rubberstamp = this.torchOn;
                app.defaultDataCollection = rubberstamp;
                // The new value is unboxed for the comparison, and a verbose line is logged when
                // it equals the previous default.
                if (oldValue == rubberstamp) {
                    AnalyticsLogger logger = app.logger;
                    AnalyticsRuntime.requireReady(logger);
                    logger.verbose.logValue(rubberstamp, "Default data collection state already set to");
                }
                if (app.isDataCollectionEnabled() == wasAnalyticsStorageEnabled
                        || app.isDataCollectionEnabled() != (app.defaultDataCollection != null && app.defaultDataCollection.booleanValue())) {
                    AnalyticsLogger logger = app.logger;
                    AnalyticsRuntime.requireReady(logger);
                    logger.notice.logValues(rubberstamp, "Default data collection is different than actual status", wasAnalyticsStorageEnabled);
                }
                // The API is notified on every run of this branch, even when the value did not
                // change.
                state.onDataCollectionChanged();
            }
            case 2 ->
                ((Lib__AmbientLightManager) this.target).a.setTorch(this.torchOn);
            default -> {
                ValueHolder holder = (ValueHolder) this.target;
                Lib__InactivityTimer timer = (Lib__InactivityTimer) holder.value;
                // The flag is stored in f first, and activity() runs only when c is set.
                timer.f = this.torchOn;
                if (timer.c) {
                    timer.activity();
                }
            }
        }
    }
}

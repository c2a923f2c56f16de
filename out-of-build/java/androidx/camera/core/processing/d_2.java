/*
 * Carries a target object and two integers so that one instance can serve two roles. It can be a
 * future resolver handed to the surface processor, or a listener event dispatched by the analytics
 * collector; which role applies depends on which interface method the caller invokes.
 */
package androidx.camera.core.processing;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class d_2 implements CallbackToFutureAdapter.Resolver, ListenerSet.Event {
    /**
     * This is cast to the surface processor when resolving and to an event time when invoked, so
     * the constructor argument must match the role used.
     */
    public final Object              c;
    public final int                    a;
    public final int                    b;

    public d_2(Object srcArg, int afield, int bfield) {
        c = srcArg;
        a = afield;
        b = bfield;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        int             bfield;

        bfield = b;
        return DefaultSurfaceProcessor.b(
            (DefaultSurfaceProcessor)c,
            a, bfield, completer
        );
    }

    @Override
    public final void invoke(Object listener) {
        DefaultAnalyticsCollector.b0(
            (AnalyticsListener.EventTime)c,
            a, b, (AnalyticsListener)listener
        );
    }
}

/*
 * Serves two unrelated interfaces, and each reads the four fields as different types. As a
 * SelectionErrorListener, it completes a SelectionResultSink with either the error or the
 * SelectionOverrideInfo held in x. When a is true, it first runs a host task on a new thread and
 * waits briefly for it. As a TrackInfo.Factory, it forwards its fields plus the renderer arguments
 * to DefaultTrackSelector.c.
 */
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.TrackGroup;

import listener.SelectionErrorListener;

import tasks.SelectionResultSink;

import runnables.ResultRunnable;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import selection.ExecutorHolder;
import selection.SelectionOverrideInfo;

import host.TrackSelectorHost;

public final class c implements DefaultTrackSelector.TrackInfo.Factory, SelectionErrorListener {
    public final Object b;
    public final Object c;
    public final boolean a;
    public final Object x;

    public c(boolean a, Object b, Object c, Object x) {
        this.b = b;
        this.c = c;
        this.a = a;
        this.x = x;
    }

    @Override
    public void a(Exception error) {
        TrackSelectorHost trackSelectorHost = (TrackSelectorHost) this.b;
        SelectionResultSink selectionResultSink = (SelectionResultSink) this.c;
        // An error always wins: the sink fails and the waiting step is skipped.
        if (error != null) {
            selectionResultSink.setException(error);
        } else {
            if (this.a) {
                CountDownLatch countDownLatch = new CountDownLatch(1);
                // The runnable receives the latch, so the wait below ends early only once the
                // runnable counts it down.
                new Thread(new ResultRunnable(27, trackSelectorHost, countDownLatch)).start();

                TimeUnit unit = TimeUnit.SECONDS;
                ExecutorService executorService = ExecutorHolder.executor;
                // Waits up to two seconds, restoring the interrupt flag afterwards.
                boolean interrupted = false;
                try {
                    // Two seconds is 2,000,000,000 ns, and tMax fixes the deadline, so the total
                    // wait stays bounded across interrupts.
                    long nanos = unit.toNanos(2);
                    long tMax = System.nanoTime() + nanos;
                    while (true) {
                        try {
                            countDownLatch.await(nanos, TimeUnit.NANOSECONDS);
                            break;
                        } catch (InterruptedException e) {
                            interrupted = true;
                            // Recomputes what is left of the budget from the deadline, e.g. an
                            // interrupt after 0.5 s leaves about 1.5 s. A zero or negative
                            // remainder makes await return at once.
                            nanos = tMax - System.nanoTime();
                        }
                    }
                } finally {
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // The result is set whether the latch reached zero or the wait timed out, because
            // await's return value is ignored.
            selectionResultSink.setResult((SelectionOverrideInfo) this.x);
        }
    }

    @Override
    public List create(int rendererIndex, TrackGroup trackGroup, int[] formatSupport) {
        // Here b is the selector, c the Parameters, a the flag passed through and x an int array.
        // Their meaning is defined by DefaultTrackSelector.c.
        return DefaultTrackSelector.c((DefaultTrackSelector) this.b, (DefaultTrackSelector.Parameters) this.c, this.a, (int[]) this.x, rendererIndex, trackGroup, formatSupport);
    }
}

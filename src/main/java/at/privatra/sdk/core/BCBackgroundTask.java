/*
 * Runs handleBackground on a given Executor and delivers its outcome on the main thread: a
 * returned value goes to handleResult and any Exception goes to handleError, each posted through a
 * Handler bound to the main Looper. Subclasses implement the three abstract methods and start work
 * with executeOnExecutor.
 */
package at.privatra.sdk.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BCBackgroundTask<Params, Progress, Result> {
    /**
     * Core 5, maximum 128, idle timeout 1 s; because the LinkedBlockingQueue is unbounded,
     * ThreadPoolExecutor queues extra tasks rather than growing past 5 threads.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, new LinkedBlockingQueue());
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null after a successful run, the thrown exception after a failed one; shared by all runs of
     * the same instance.
     */
    public Exception lastException;

    public abstract Result handleBackground(Params... params) throws Exception;

    public abstract void handleError(Exception exc);

    public abstract void handleResult(Result result);

    @SafeVarargs
    public final void executeOnExecutor(Executor executor, final Params... paramsArr) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    final Result handleBackground = BCBackgroundTask.this.handleBackground(paramsArr);
                    BCBackgroundTask.this.lastException = null;
                    BCBackgroundTask.this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            BCBackgroundTask.this.handleResult(handleBackground
                            );
                        }
                    });
                } catch (final Exception th) {
                    // Stored in a field; the posted runnable passes this run's own exception on the
                    // main thread.
                    BCBackgroundTask.this.lastException = th;
                    BCBackgroundTask.this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            BCBackgroundTask.this.handleError(th);
                        }
                    });
                }
            }
        });
    }
}

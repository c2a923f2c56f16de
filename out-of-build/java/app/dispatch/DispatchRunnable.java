/*
 * Packs many unrelated deferred jobs into one Runnable: the kind chosen at construction selects a
 * branch of run(), and that branch casts target to the type it needs, so a target of the wrong
 * type fails with ClassCastException only when the task runs. Most branches finish in one pass,
 * but case 2 re-posts itself on the player's handler, case 16 loops until its queues are empty and
 * then posts a kind-15 instance wrapping itself, and case 17 never returns. AutoFocusListener
 * creates kind 0, and the typed constructors fix kinds 5, 9 and 25 and drop their extra argument.
 */
package app.dispatch;

import analytics.AnalyticsApi;
import analytics.AnalyticsConfig;
import analytics.AnalyticsFlags;
import analytics.AnalyticsLogger;
import analytics.AnalyticsPrefs;
import analytics.AnalyticsRuntime;
import analytics.AnalyticsStore;
import analytics.AnalyticsUtils;
import analytics.ApiRunnable;
import analytics.BackgroundEvent;
import analytics.ClientTask;
import analytics.ConfigSource;
import analytics.ControllerExecutor;
import analytics.ControllerOptions;
import analytics.EventBatcher;
import analytics.Flag;
import analytics.LifecycleTracker;
import analytics.LongPreference;
import analytics.NetworkReporter;
import analytics.PendingTrigger;
import analytics.ServiceClient;
import analytics.ServiceConnectionHandler;
import analytics.ServiceTask;
import analytics.SessionTimer;
import analytics.TimeoutTask;
import analytics.UploadAuditor;
import analytics.UploadController;
import analytics.UploadScheduler;
import analytics.UploadState;
import analytics.ValueHolder;
import analytics.WorkerScheduler;

import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import api.RemoteClient;

import apiclient.ClientConnection;
import apiclient.ClientRegistry;
import apiclient.ConnectionMonitor;

import app.messages.ContextHolder;

import at.privatra.sdk.bluetooth.BluetoothHelper;
import at.privatra.sdk.token.libraries.com.squareup.okhttp3.okhttp.internal.cache.Lib__DiskLruCache;
import at.privatra.sdk.token.libraries.com.squareup.okio.Lib__Okio;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__ITimeoutCallback;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Push;
import at.privatra.sdk.ui.libraries.com.ebanx.Lib__SwipeButton;
import at.privatra.sdk.ui.libraries.com.journeyapps.barcodescanner.Lib__CameraPreview;
import at.privatra.sdk.ui.libraries.com.journeyapps.barcodescanner.camera.Lib__AutoFocusManager;
import at.privatra.sdk.ui.libraries.com.journeyapps.barcodescanner.camera.Lib__CameraInstance;
import at.privatra.sdk.ui.libraries.com.journeyapps.barcodescanner.camera.Lib__PreviewCallback;

import bridge.TypedWrapper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.measurement.internal.zzr;

import holders.CallbackPair;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import jobs.JobEngine;
import jobs.QueuedWorkItem;
import jobs.WorkItem;

import loaders.TypeNameMapper;

import playback.PlaybackControls;

import refs.ReferenceSweeper;

import rpc.PendingRpc;

import signin.SignOutTask;

import support.ArgumentChecks;
import support.CardStore;

import tasks.TaskCompletion;

import tracking.TrackedReference;

import wakelock.ManagedWakeLock;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch of run(). It is fixed at construction and never changed, so one instance
     * performs the same job every time it runs.
     */
    public final int kind;
    /**
     * Receiver of the job, stored untyped. Each branch casts it, and for kinds 15 and 16 it is
     * itself a wrapper (a DispatchRunnable or a CardStore) around the object actually used.
     */
    public final Object target;

    /**
     * Builds the kind-5 task that calls processQueue() on the executor's controller; the boolean
     * argument is not kept.
     */
    public DispatchRunnable(ControllerExecutor executor, boolean flag) {
        this.kind = 5;
        this.target = executor;
    }

    /**
     * General constructor. The caller must pair kind with a target of the type that branch casts
     * to, because no check is made here.
     */
    public DispatchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind-18 work on a Lib__DiskLruCache target. It runs while holding the cache's own monitor,
     * so it cannot interleave with other code synchronized on that cache.
     */
    private final void trimAndCompact() {
        synchronized (((Lib__DiskLruCache) target)) {
            Lib__DiskLruCache cache = (Lib__DiskLruCache) target;
            boolean uninitializedOrClosed = !cache.H | cache.I;

            if (uninitializedOrClosed) return;

            try {
                // Passes the first value in E's iteration order to d() until C no longer exceeds
                // A. The loop relies on d() lowering C or throwing, and an IOException leaves J
                // set to true instead of false.
                while (cache.C > cache.A) {
                    cache.d((at.privatra.sdk.token.libraries.com.squareup.okhttp3.okhttp.internal.cache.c) cache.E.values().iterator().next());
                }
                cache.J = false;
            } catch (IOException e) {
                cache.J = true;
            }
            // This second step runs even when the trimming loop failed, because that loop's
            // IOException was already caught.
            try {
                int i = cache.F;
                // g() runs only when F has reached 2000 and is at least the number of entries in
                // E, and F restarts at 0 after g() succeeds. For example, F = 2500 with 1800
                // entries runs it, while F = 2500 with 3000 entries does not.
                boolean due = i >= 2000 && i >= cache.E.size();
                if (due) {
                    cache.g();
                    cache.F = 0;
                }
            } catch (IOException e) {
                // If g() throws, K is set and D is replaced with a buffered Okio blackhole sink,
                // so later writes through D are discarded rather than failing; F keeps its value
                // in that case.
                cache.K = true;
                cache.D = Lib__Okio.buffer(Lib__Okio.blackhole());
            }
        }
    }

    // Runs the task selected by kind against the wrapped target.
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // AutoFocusListener posts this task on the manager's handler e after each focus
                // result. b is set to false before a() is called, so a() sees the cleared value.
                Lib__AutoFocusManager manager = ((AutoFocusListener) target).focusManager;
                manager.b = false;
                manager.a();
                return;
            }
            case 1: {
                // The pair carries the camera instance in first and the preview callback in
                // second; both casts must match or the task fails when run.
                CallbackPair inner = (CallbackPair) target;
                Lib__CameraInstance camera = (Lib__CameraInstance) inner.first;
                camera.c.requestPreviewFrame((Lib__PreviewCallback) inner.second);
                return;
            }
            case 2: {
                // Re-posts itself while the playback state is 2 or 3.
                PlaybackControls controls = (PlaybackControls) target;
                // With no player the branch returns without re-posting, so polling stops until
                // something posts this task again.
                if (controls.player != null) {
                    // The current item is compared by reference, so refresh() runs only when the
                    // player returns a different object from the one controls last recorded.
                    if (controls.player.getCurrentItem() != controls.currentItem) {
                        controls.refresh();
                    }
                    // The poll interval follows the state: 200 ms for state 2, 500 ms for state 3
                    // while playing, and 1000 ms for state 3 while paused. For any other state
                    // nothing is posted and the cycle ends.
                    int playbackState = controls.player.getPlaybackState();
                    Handler handler = controls.handler;
                    if (playbackState != 2) {
                        if (playbackState == 3) {
                            if (controls.player.isPlaying()) {
                                handler.postDelayed(this, 500L);
                            } else {
                                handler.postDelayed(this, 1000L);
                            }
                        }
                    } else {
                        handler.postDelayed(this, 200L);
                    }
                }
                return;
            }
            case 3: {
                ((BluetoothHelper) target).stopScan();
                return;
            }
            case 4: {
                // Unwraps the preview from the TypedWrapper and hands it to the static
                // Lib__CameraPreview.a().
                Lib__CameraPreview.a((Lib__CameraPreview) ((TypedWrapper) target).value);
                return;
            }
            // Built by the ControllerExecutor constructor; the queue is processed on whatever
            // thread runs this task.
            case 5: {
                ((ControllerExecutor) target).controller.processQueue();
                return;
            }
            case 6: {
                // Builds a ComponentName for the measurement service class in the runtime's
                // context and passes it to ServiceClient.onServiceDisconnected, as a lost binding
                // would.
                ServiceClient service = ((ServiceConnectionHandler) target).client;
                Context context = ((AnalyticsRuntime) service.runtime).context;
                ComponentName component = new ComponentName(context, "com.google.android.gms.measurement.AppMeasurementService");
                ServiceClient.onServiceDisconnected(service, component);
                return;
            }
            case 7: {
                // Only first of the pair is used. The client task is queued on the runtime's
                // scheduler instead of running inline, and requireReady must pass before the post.
                CallbackPair wrapper = (CallbackPair) target;
                ServiceClient service = ((ServiceConnectionHandler) wrapper.first).client;
                WorkerScheduler scheduler = ((AnalyticsRuntime) service.runtime).scheduler;
                AnalyticsRuntime.requireReady(scheduler);
                ClientTask callable = new ClientTask(service, 2);
                scheduler.post(callable);
                return;
            }
            case 8: {
                // The app went to the background.
                BackgroundEvent event = (BackgroundEvent) target;
                LifecycleTracker tracker = (LifecycleTracker) event.owner.tracker;
                // Worker-thread checks guard the tracker, API and client state used below, and
                // each check is repeated before the next component is touched.
                tracker.checkOnWorkerThread();
                AnalyticsRuntime runtime = (AnalyticsRuntime) tracker.runtime;
                AnalyticsLogger logger = runtime.logger;
                AnalyticsRuntime.requireReady(logger);
                logger.info.log("Application going to the background");
                // The persisted backgrounded flag is set before the in-memory inBackground field,
                // and both are set before any session or upload work.
                AnalyticsPrefs sharedPrefs = runtime.prefs;
                AnalyticsRuntime.requireInitialized(sharedPrefs);
                sharedPrefs.backgrounded.set(true);
                tracker.checkOnWorkerThread();
                tracker.inBackground = true;
                AnalyticsConfig config = runtime.config;
                // The session is closed only when auto tracking is not disabled. recordEnd() gets
                // the event's elapsed-realtime stamp, and the session timer's pending timeout is
                // then cancelled.
                if (!config.isAutoTrackingDisabled()) {
                    long elapsed = event.elapsedRealtime;
                    SessionTimer timer = tracker.sessionTimer;
                    timer.recordEnd(elapsed, false, false);
                    ((TimeoutTask) timer.timeout).cancel();
                }
                AnalyticsLogger logger2 = runtime.logger;
                AnalyticsRuntime.requireReady(logger2);
                Long time = event.timestampMillis;
                logger2.debug.logValue(time, "Application backgrounded at: timestamp_millis");
                AnalyticsApi api = runtime.api;
                AnalyticsRuntime.requireApiInitialized(api);
                api.checkOnWorkerThread();
                api.checkInitialized();
                AnalyticsRuntime apiRuntime = (AnalyticsRuntime) api.runtime;
                ServiceClient client = apiRuntime.getServiceClient();
                client.checkOnWorkerThread();
                client.checkInitialized();
                // Skipped only when the service is available but older than 242600.
                boolean notifyService = true;
                if (client.isServiceAvailable()) {
                    AnalyticsUtils serviceUtils = ((AnalyticsRuntime) client.runtime).utils;
                    AnalyticsRuntime.requireInitialized(serviceUtils);
                    long localVersion = serviceUtils.getServiceVersion();
                    long minVersion = 242600L;
                    if (localVersion < minVersion) {
                        notifyService = false;
                    }
                }
                if (notifyService) {
                    ServiceClient client2 = apiRuntime.getServiceClient();
                    client2.checkOnWorkerThread();
                    client2.checkInitialized();
                    // The app info is built with true and wrapped in a kind-2 ServiceTask, which
                    // runOnService() hands to the service client.
                    zzr result = client2.buildAppInfo(true);
                    ServiceTask task = new ServiceTask(client2, result, 2);
                    client2.runOnService(task);
                }
                // The batch upload is scheduled only when the SGTM_BATCH_UPLOAD flag is on. A
                // package matching config.uploadTarget gets a fixed 1000 ms delay, and any other
                // package reads BATCH_UPLOAD_LATENCY for its package name.
                if (config.isEnabled(null, AnalyticsFlags.SGTM_BATCH_UPLOAD)) {
                    AnalyticsUtils utils = runtime.utils;
                    AnalyticsRuntime.requireInitialized(utils);
                    Context ctx = runtime.context;
                    long delay;
                    if (utils.matchesUploadTarget(ctx.getPackageName(), config.uploadTarget)) {
                        delay = 1000L;
                    } else {
                        delay = config.getLong(ctx.getPackageName(), AnalyticsFlags.BATCH_UPLOAD_LATENCY);
                    }
                    AnalyticsRuntime.requireReady(logger2);
                    Long delayBoxed = delay;
                    logger2.verbose.logValue(delayBoxed, "[sgtm] Scheduling batch upload with minimum latency in millis");
                    // The chosen delay is logged first, and requirePresent must pass before the
                    // batch scheduler is used.
                    AnalyticsRuntime.requirePresent(runtime.batchScheduler);
                    runtime.batchScheduler.schedule(delay);
                }
                return;
            }
            case 9: {
                // Creates and registers the upload components.
                UploadController m = (UploadController) target;
                m.getWorker().checkOnWorkerThread();
                // Components are created in a fixed order: batcher, store, config source, state,
                // auditor, reporter, scheduler, executor. Each registered component is stored in
                // its field only after its register() returns.
                m.batcher = new EventBatcher(m);
                AnalyticsStore store = new AnalyticsStore(m);
                store.register();
                m.store = store;
                AnalyticsConfig config = m.getConfig();
                ConfigSource source = m.configSource;
                // checkNotNull must pass before the source is attached to the config, so a null
                // source stops initialization at this point.
                ArgumentChecks.checkNotNull(source);
                config.source = source;
                UploadState state = new UploadState(m);
                state.register();
                m.state = state;
                UploadAuditor auditor = new UploadAuditor(m);
                auditor.register();
                m.auditor = auditor;
                NetworkReporter reporter = new NetworkReporter(m, 1);
                reporter.register();
                m.reporter = reporter;
                UploadScheduler scheduler = new UploadScheduler(m);
                scheduler.register();
                m.scheduler = scheduler;
                m.executor = new ControllerExecutor(m);

                // A mismatch between registeredCount and expectedCount is only logged as an error.
                // Initialization carries on and initialized is still set.
                if (m.registeredCount != m.expectedCount) {
                    AnalyticsLogger logger = m.getLogger();
                    Integer registered = m.registeredCount;
                    Integer expected = m.expectedCount;
                    logger.error.logValues(registered, "Not all upload components initialized", expected);
                }
                m.initialized.set(true);
                m.getLogger().verbose.log("UploadController is now fully initialized");
                m.getWorker().checkOnWorkerThread();
                AnalyticsStore storeToPrune = m.store;
                UploadController.requireRegistered(storeToPrune);
                storeToPrune.pruneExpired();
                AnalyticsStore storeToClean = m.store;
                UploadController.requireRegistered(storeToClean);
                storeToClean.checkOnWorkerThread();
                storeToClean.checkInitialized();
                // Stale trigger URIs are purged only when trigger storage exists and
                // TRIGGER_URI_TTL is non-zero, so a TTL of 0 turns cleanup off.
                boolean triggersEnabled = storeToClean.hasTriggerStorage();
                if (triggersEnabled) {
                    Flag triggerTtl = AnalyticsFlags.TRIGGER_URI_TTL;
                    long ttlMillis = ((Long) triggerTtl.get(null)).longValue();
                    boolean ttlSet = ttlMillis != 0L;
                    if (ttlSet) {
                        SQLiteDatabase db = storeToClean.getDatabase();
                        String table = "trigger_uris";
                        AnalyticsRuntime runtime = (AnalyticsRuntime) storeToClean.runtime;
                        long now = System.currentTimeMillis();
                        String str = String.valueOf(now);
                        String str1 = String.valueOf(triggerTtl.get(null));
                        String[] args = new String[]{str, str1};
                        // Rows are deleted when their timestamp differs from now by more than the
                        // TTL in either direction. With now = 1,000,000,000 and TTL = 86,400,000,
                        // rows below 913,600,000 or above 1,086,400,000 go. Both values are bound
                        // as strings, hence the cast in the clause.
                        int deleted = db.delete(table, "abs(timestamp_millis - ?) > cast(? as integer)", args);
                        // The count is logged only when at least one row was deleted.
                        if (deleted > 0) {
                            AnalyticsLogger logger = runtime.logger;
                            AnalyticsRuntime.requireReady(logger);
                            Integer deletedBoxed = deleted;
                            logger.verbose.logValue(deletedBoxed, "Deleted stale trigger uris. rowsDeleted");
                        }
                    }
                }
                // A stored first-seen time of 0 counts as unset, so the current time is written
                // once and kept on later runs.
                if (m.state.firstSeenTime.get() == 0L) {
                    LongPreference firstSeen = m.state.firstSeenTime;
                    m.getClock();
                    long now = System.currentTimeMillis();
                    firstSeen.set(now);
                }
                // The queue is processed last, after every component exists and initialized is
                // true.
                m.processQueue();
                return;
            }
            case 10: {
                AnalyticsRuntime f = (AnalyticsRuntime) target;
                AnalyticsUtils utils = f.utils;
                AnalyticsRuntime.requireInitialized(utils);
                utils.checkOnWorkerThread();
                long version = utils.getTriggerEligibility();
                long requiredVersion = 1L;
                // Only an eligibility value of exactly 1 proceeds; any other value just logs a
                // warning.
                boolean isVersioned = version == requiredVersion;
                if (isVersioned) {
                    AnalyticsApi api = f.api;
                    AnalyticsRuntime.requireApiInitialized(api);
                    api.checkOnWorkerThread();
                    PendingTrigger listener = api.pendingTrigger;
                    // Any pending trigger is cancelled before its replacement is started.
                    if (listener != null) {
                        listener.cancel();
                    }
                    AnalyticsRuntime.requireApiInitialized(api);
                    ApiRunnable task = new ApiRunnable(api, 3);
                    // ApiRunnable kind 3 runs on a new plain Thread, off the worker thread that
                    // passed the checks above.
                    Thread t = new Thread(task);
                    t.start();
                } else {
                    AnalyticsLogger logger = f.logger;
                    AnalyticsRuntime.requireReady(logger);
                    logger.warning.log("registerTrigger called but app not eligible");
                }
                return;
            }
            case 11: {
                ValueHolder service = (ValueHolder) target;
                // The holder's value is the runtime, and the upload is scheduled with the
                // TRIGGER_UPLOAD_DELAY flag value as its latency.
                AnalyticsRuntime f = (AnalyticsRuntime) service.value;
                AnalyticsRuntime.requirePresent(f.batchScheduler);
                Long latency = (Long) AnalyticsFlags.TRIGGER_UPLOAD_DELAY.get(null);
                f.batchScheduler.schedule(latency);
                return;
            }
            case 12: {
                com.bumptech.glide.l_2 manager = (com.bumptech.glide.l_2) target;
                manager.c.f(manager);
                return;
            }
            case 13: {
                // Bounce, then post the follow-up task after 2500 ms.
                Lib__SwipeButton slider = (Lib__SwipeButton) target;
                slider.bounce();
                slider.M.postDelayed(slider.N, 2500L);
                return;
            }
            case 14: {
                // Force-releases the wake lock when its timeout expires.
                ManagedWakeLock inner = (ManagedWakeLock) target;
                Object powerGuard = inner.lock;
                synchronized (powerGuard) {
                    // isHeld() is read under the lock's guard, and again after clearTimeouts().
                    // The force-release therefore happens only if the lock is still held at that
                    // point.
                    boolean ref = inner.isHeld();
                    if (ref) {
                        String powerTag = inner.tag;
                        String str = String.valueOf(powerTag);
                        String msg = str.concat(" ** IS FORCE-RELEASED ON TIMEOUT **");
                        android.util.Log.e("WakeLock", msg);
                        inner.clearTimeouts();
                        ref = inner.isHeld();
                        if (ref) {
                            // Setting count to 1 means the single releaseOne() call starts from
                            // one, whatever count earlier acquires had built up.
                            inner.count = 1;
                            inner.releaseOne();
                        }
                    }
                }
                return;
            }
            case 15: {
                // The target is the kind-16 task that posted this one at the end of its drain. Its
                // CardStore supplies the service on which c() is called.
                DispatchRunnable inner = (DispatchRunnable) target;
                io.flutter.plugins.firebase.messaging.a_2 svc = (io.flutter.plugins.firebase.messaging.a_2) ((CardStore) inner.target).service;
                svc.c();
                return;
            }
            case 16: {
                // Drains queued work items until none remain.
                for (;;) {
                    io.flutter.plugins.firebase.messaging.a_2 svc = (io.flutter.plugins.firebase.messaging.a_2) ((CardStore) target).service;
                    JobEngine targetService = svc.a;
                    WorkItem processor = null;
                    if (targetService != null) {
                        JobWorkItem dqw = null;
                        // Work from the job parameters is taken first, under the engine's lock. A
                        // SecurityException from dequeueWork() is logged and treated as no item.
                        synchronized (targetService.lock) {
                            JobParameters params = targetService.params;
                            if (params != null) {
                                try {
                                    dqw = params.dequeueWork();
                                } catch (SecurityException error) {
                                    Log.e("JobServiceEngineImpl", "Failed to run mParams.dequeueWork()!", error);
                                }
                            }
                        }
                        if (dqw != null) {
                            // The intent's extras get the service's class loader, so Parcelable
                            // values in them can be unmarshalled with the app's classes.
                            dqw.getIntent().setExtrasClassLoader(targetService.service.getClassLoader());
                            processor = new QueuedWorkItem(targetService, dqw);
                        }
                    }
                    // The head of the service's own list y is taken only when the job queue yields
                    // nothing, and only under that list's lock.
                    if (processor == null) {
                        synchronized (svc.y) {
                            if (svc.y.size() > 0) {
                                processor = (WorkItem) svc.y.remove(0);
                            }
                        }
                    }

                    // Once both sources are empty, the drain posts a kind-15 task wrapping this
                    // one on the CardStore's handler and returns.
                    if (processor == null) {
                        Handler mh = (Handler) ((CardStore) target).handler;
                        mh.post(new DispatchRunnable(this, 15));
                        return;
                    }
                    io.flutter.plugins.firebase.messaging.a_2 backgroundService = (io.flutter.plugins.firebase.messaging.a_2) ((CardStore) target).service;
                    Intent intent = processor.getIntent();
                    Context context = (FlutterFirebaseMessagingBackgroundService) backgroundService;
                    // A stored callback handle of 0 (the default) means no Dart background handler
                    // was registered, so the message only produces a warning.
                    if (ContextHolder.context.getSharedPreferences("io.flutter.firebase.messaging.callback", 0)
                            .getLong("callback_handle", 0L) != 0L) {
                        List queue = FlutterFirebaseMessagingBackgroundService.B;
                        boolean queued = false;
                        // The running flag is read and the intent added under the same lock on B,
                        // so no other holder of that lock can change B between the check and the
                        // add.
                        synchronized (queue) {
                            boolean running = ((AtomicBoolean) FlutterFirebaseMessagingBackgroundService.C.b).get();
                            if (!running) {
                                Log.i("FLTFireMsgService", "Service has not yet started, messages will be queued.");
                                queue.add(intent);
                                queued = true;
                            }
                        }
                        if (!queued) {
                            // Otherwise the intent is posted to the main looper together with a
                            // latch, and this thread blocks on that latch. An interrupt is logged,
                            // and the item is still completed.
                            CountDownLatch latch1 = new CountDownLatch(1);
                            Looper mainLooper = context.getMainLooper();
                            Handler mainHandler = new Handler(mainLooper);
                            mainHandler.post(new androidx.browser.trusted.c(22, intent, latch1));
                            try {
                                latch1.await();
                            } catch (InterruptedException exception) {
                                Log.i("FLTFireMsgService", "Exception waiting to execute Dart callback", exception);
                            }
                        }
                    } else {
                        Log.w("FLTFireMsgService",
                                "A background message could not be handled in Dart as no onBackgroundMessage handler has been registered.");
                    }
                    // Every dequeued item is completed whichever branch handled it, and the loop
                    // then looks for the next one.
                    processor.complete();
                }
            }
            case 17: {
                ReferenceSweeper remover = (ReferenceSweeper) target;
                while (true) {
                    // remove() blocks until a reference is enqueued, so this branch never returns
                    // and needs a thread of its own. An interrupt only restores the thread's
                    // interrupted status.
                    try {
                        remover.onCollected((TrackedReference) ((ReferenceQueue) remover.queue).remove());
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            case 18: {
                trimAndCompact();
                return;
            }
            case 19: {
                ((TypeNameMapper) target).onLoaderReleased();
                return;
            }
            case 20: {
                // push.f is detached from push.a before the timeout callback fires. The callback
                // is optional and is skipped when null.
                Lib__Push push = (Lib__Push) target;
                push.a.off(push.f);
                Lib__ITimeoutCallback cb = (Lib__ITimeoutCallback) push.g.b_2;
                if (cb != null) {
                    cb.onTimeout();
                }
                return;

            }
            case 21: {
                IOException exc = new IOException("TIMEOUT");
                PendingRpc rpc = (PendingRpc) target;
                // The PendingRpc is failed with a TIMEOUT IOException, and the warning is logged
                // only when fail() returns true.
                boolean complained = rpc.fail(exc);
                if (complained) {
                    Log.w("Rpc", "No response");
                }
                return;
            }
            case 22: {
                ((ClientConnection) target).onSuspended();
                return;
            }
            case 23: {
                SignOutTask inner = (SignOutTask) target;
                ClientConnection connection = (ClientConnection) inner.connection;
                RemoteClient cal = connection.client;
                // The message is the client's class name plus the suffix, for example "x.Client
                // disconnecting because it was signed out."
                String name = cal.getClass().getName();
                String disconnectMsg = " disconnecting because it was signed out.";
                String msg = name.concat(disconnectMsg);
                cal.disconnect(msg);
                return;
            }
            case 24: {
                // Reports a failed connection to the monitor's listener, using a new
                // ConnectionResult that carries error code 4.
                ConnectionMonitor monitor = (ConnectionMonitor) target;
                int errorCode = 4;
                ConnectionResult result = new ConnectionResult(errorCode);
                monitor.listener.onConnectionFailed(result);
                return;
            }
            default: {
                // Any kind without its own branch ends here and throws NullPointerException.
                throw new NullPointerException();
            }
        }
    }

    /**
     * Builds the kind-9 task that initializes the controller's upload components; the options
     * argument is not kept.
     */
    public DispatchRunnable(UploadController controller, ControllerOptions options) {
        this.kind = 9;
        this.target = controller;
    }

    /**
     * Builds a kind-25 task whose target is the completion; the registry argument is not kept.
     */
    public DispatchRunnable(ClientRegistry registry, TaskCompletion completion) {
        this.kind = 25;
        this.target = completion;
    }
}

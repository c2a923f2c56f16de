/*
 * Holds a mode number and four objects and, when run, switches on the mode to cast them and do one
 * deferred job. It either forwards to a static helper, initializes a Firebase app and returns its
 * data, schedules a transport event on a backend, writes crash session metadata, delivers a media
 * id event, or passes an error to a wrapped reply. Every mode body sits inside one try whose catch
 * rethrows any throwable unchecked, so checked exceptions from writers leave run undeclared. Mode
 * 2 posts e's mode 10 to the cached pool and blocks until that job's sink finishes.
 */
package androidx.camera.core.processing;

import android.os.Looper;
import android.util.Log;

import androidx.camera.core.DynamicRange;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import app.backendimpl.DefaultBackend;

import app.backends.TransportBackend;

import app.channelresults.ReplyWrapper;

import app.crashmetadata.MetadataStore;

import app.crashreports.StreamUtils;

import app.crashsession.SessionRecorder;

import app.firebase.AppInstance;
import app.firebase.AppOptions;

import app.firebasecore.AppData;
import app.firebasecore.CoreHost;
import app.firebasecore.OptionsData;

import app.media.EventTarget;
import app.media.MediaEvent;
import app.media.MediaEventListener;
import app.media.MediaItemId;

import app.messages.ArgumentChecks;
import app.messages.TaskAwaiter;

import app.results.SelectionResultSink;

import app.schedule.SelectionErrorListener;

import app.storage.EventStore;

import app.sync.CriticalSection;

import app.transport.EventScheduler;

import app.transportdata.TransportEvent;
import app.transportdata.TransportTarget;

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.logging.Logger;

public final class f implements Runnable {
    public final int      a;
    public final Object   b;
    public final Object   c_2;
    public final Object   x;
    public final Object   y;

    /**
     * The mode comes last here but is stored first; first is the receiver, then the three
     * arguments in order.
     */
    public f(Object first, Object second, Object third, Object fourth, int i)
    {
        a = i;
        b = first;
        c_2 = second;
        x = third;
        y = fourth;
    }

    @Override
    public final void run() {
        try {
            Object arg1 = c_2;
            Object arg3 = y;
            Object arg2 = x;
            Object receiver = b;
            switch (a) {
                case 0 :
                    DefaultSurfaceProcessor.i(
                        (DefaultSurfaceProcessor)receiver,
                        (DynamicRange)arg1,
                        (ShaderProvider)arg2,
                        (CallbackToFutureAdapter.Completer)arg3
                    );
                    return;
                case 1 :
                    MediaSourceEventListener.EventDispatcher.b(
                        (MediaSourceEventListener.EventDispatcher)receiver,
                        (MediaSourceEventListener)arg1,
                        (MediaSource.MediaPeriodId)arg2,
                        (MediaLoadData)arg3
                    );
                    return;
                case 2 :
                    {
                        OptionsData     realki1;
                        SelectionResultSink sink;
                        CoreHost aflatten;

                        realki1 = (OptionsData)arg1;
                        sink = (SelectionResultSink)arg3;
                        // arg1 holds the options, arg2 the app name, and arg3 the sink that gets
                        // the final AppData.
                        aflatten = (CoreHost)receiver;

                        // Any exception is reported to the result sink.
                        try {
                            String key = realki1.apiKey;
                            // The api key and app id go through requireSet before the options are
                            // built; the other five fields are passed as they are, including
                            // nulls.
                            ArgumentChecks.requireSet(
                                key, "ApiKey must be set."
                            );
                            String appId = realki1.appId;
                            ArgumentChecks.requireSet(
                                appId, "ApplicationId must be set."
                            );
                            String projectId = realki1.projectId;
                            String trackingId = realki1.trackingId;
                            String dbUrl = realki1.dbUrl;
                            String bucket = realki1.bucket;
                            String senderId = realki1.senderId;
                            // The argument order is appId, key, projectId, senderId, trackingId,
                            // bucket, dbUrl, which differs from the read order above; keep it
                            // aligned with AppOptions' parameters.
                            AppOptions appOptions = new AppOptions(
                                appId, key, projectId,
                                senderId, trackingId, bucket, dbUrl
                            );

                            try {
                                Looper.prepare();
                            } catch (Exception e) {
                                // If we are already prepared, we are good, nothing to do.
                            }

                            String authDom = realki1.authDomain;
                            String name = (String)arg2;
                            // A null auth domain leaves any earlier entry for this name untouched.
                            if (authDom != null) {
                                CoreHost.authDomains.put(
                                    name, authDom
                                );
                            }
                            // The same name keys the auth-domain map and names the initialized
                            // app.
                            AppInstance app = AppInstance.initialize(aflatten.context, appOptions, name);
                            SelectionResultSink appSink = new SelectionResultSink();
                            // The app data is built by e's mode 10 on the cached thread pool; this
                            // thread then blocks on that sink's task and forwards the resulting
                            // AppData to this sink.
                            FlutterFirebasePlugin.cachedThreadPool.execute(
                                new e(aflatten, app, appSink, 10)
                            );
                            sink.setResult((AppData)TaskAwaiter.await(appSink.task));
                        } catch (Exception exception) {
                            sink.setError(exception);
                        }
                        return;
                    }
                case 3 :
                    {
                        TransportTarget target;
                        String backendName;
                        SelectionErrorListener listener;
                        TransportEvent event;
                        EventScheduler scheduler;

                        target = (TransportTarget)arg1;
                        backendName = target.backendName;
                        listener = (SelectionErrorListener)arg2;
                        event = (TransportEvent)arg3;
                        scheduler = (EventScheduler)receiver;
                        Logger logger = EventScheduler.LOGGER;

                        try {
                            // The backend is looked up by the target's backend name; an
                            // unregistered name is logged and reported to the listener as
                            // IllegalArgumentException, not thrown.
                            TransportBackend backend = scheduler.backendRegistry.get(backendName);
                            if (backend == null) {
                                String message = "Transport backend '" + backendName + "' is not registered";
                                logger.warning(message);
                                listener.onDone(
                                    new IllegalArgumentException(message)
                                );
                            } else {
                                // The backend is cast to DefaultBackend, so any other backend type
                                // throws ClassCastException and ends in the catch below.
                                TransportEvent decorated = ((DefaultBackend)backend).decorate(event);
                                CriticalSection guard = scheduler.guard;
                                // b is built with mode 2 from the scheduler, target and decorated
                                // event, and runs through the guard's runCritical after the guard
                                // is cast to EventStore.
                                b task = new b(
                                    scheduler, target, decorated,
                                    2
                                );
                                ((EventStore)guard).runCritical(task);
                                // The listener gets null only after runCritical has returned.
                                listener.onDone(null);
                            }
                        } catch (Exception e) {
                            // Failures are logged with their message and handed to the listener
                            // instead of propagating.
                            logger.warning("Error scheduling event " + e.getMessage());
                            listener.onDone(e);
                        }
                        return;
                    }
                case 4 :
                    {
                        SessionRecorder recorder = (SessionRecorder)receiver;
                        // The reference is read twice: a write happens only when the first read is
                        // non-null, and the value written comes from the second read.
                        String reference = (String)((AtomicMarkableReference)recorder.markedReference).getReference();
                        String sessionId = (String)arg1;
                        MetadataStore store = (MetadataStore)recorder.metadataStore;
                        if (reference != null) {
                            store.writeReference(
                                sessionId,
                                (String)((AtomicMarkableReference)recorder.markedReference).getReference()
                            );
                        }
                        Map keys = (Map)arg2;
                        // Empty keys are skipped; false is passed as the last flag.
                        if (!keys.isEmpty()) {
                            store.writeKeys(
                                sessionId,
                                keys,
                                false
                            );
                        }
                        List rollouts = (List)arg3;
                        // An empty rollouts list writes nothing, so an earlier rollouts-state file
                        // stays as it was.
                        if (!rollouts.isEmpty()) {
                            File file = store.fileStore.sessionFile(sessionId, "rollouts-state");
                            if (rollouts.isEmpty()) {
                                MetadataStore.clearFile(file, "Rollout state is empty for session: " + sessionId);
                            } else {
                                Writer writer = null;
                                try {
                                    // Serialization happens before the file is opened, so a
                                    // serialization failure leaves it unopened, though the catch
                                    // still deletes any existing file.
                                    String serialized = MetadataStore.serializeRollouts(rollouts);
                                    // FileOutputStream truncates any existing content before the
                                    // new state is written.
                                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), MetadataStore.CHARSET));
                                    writer.write(serialized);
                                    writer.flush();
                                } catch (Exception e) {
                                    Log.w("FirebaseCrashlytics", "Error serializing rollouts state.", e);
                                    MetadataStore.deleteQuietly(file);
                                } finally {
                                    // This runs in every outcome; writer is still null when
                                    // serialization or opening failed.
                                    StreamUtils.closeQuietly(writer, "Failed to close rollouts state file.");
                                }
                            }
                        }
                        return;
                    }
                case 5 :
                    {
                        // The receiver supplies only the index; arg1 is the listener, arg2 the
                        // item id and arg3 the event.
                        int index = ((EventTarget)receiver).index;
                        MediaEvent event = (MediaEvent)arg3;
                        ((MediaEventListener)arg1).onIdEvent(index, (MediaItemId)arg2, event);
                        return;
                    }
                default :
                    {
                        // The receiver's delegate is unwrapped, and arg1, the string arg2 and arg3
                        // are passed to its error in that order.
                        ReplyWrapper delegate = (ReplyWrapper)((ReplyWrapper)receiver).delegate;
                        String message = (String)arg2;
                        delegate.error((String)arg1, message, arg3);
                        return;
                    }
            }
        } catch (Throwable thrown) {
            // Checked throwables, such as an IOException from the writer, leave run unwrapped even
            // though Runnable declares none.
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}

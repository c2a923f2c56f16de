/*
 * Packs a mode number and up to three objects into one Runnable, so many unrelated deferred jobs
 * can be posted to executors or handlers without a class each. The constructor stores a receiver
 * and two arguments; run reads them back, switches on the mode, casts them to the types that mode
 * expects, and either forwards to a static helper or does the work inline. The inline modes build
 * Firebase app data, answer Crashlytics and Messaging settings requests, reply with a camera
 * provider, record a non-fatal error, handle an intent, refresh a playback queue, or deliver an
 * item event. Each mode must be paired with matching argument types, or a cast throws
 * ClassCastException at run time.
 */
package androidx.camera.core.processing;

import android.content.Intent;
import android.util.Log;

import androidx.camera.core.ImageProcessor;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.internal.audio.AudioSource;
import androidx.camera.video.internal.audio.AudioStream;
import androidx.camera.video.internal.audio.BufferedAudioStream;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.media3.common.Format;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import app.channels.ChannelCodec;
import app.channels.ChannelMessenger;

import app.collections.CueConsumer;
import app.collections.ImmutableItems;
import app.collections.ItemList;

import app.crashlyticsplugin.CrashlyticsHost;

import app.crashmetadata.NonFatalEvent;

import app.crashreports.CrashController;
import app.crashreports.CrashHandlerState;
import app.crashreports.CrashReporter;

import app.crashsession.SessionRecorder;

import app.firebase.AppInstance;

import app.firebasecore.AppData;
import app.firebasecore.CoreHost;
import app.firebasecore.OptionsData;
import app.firebasecore.ResultCallback;

import app.futures.FutureHost;
import app.futures.FutureListener;
import app.futures.PendingFuture;

import app.maps.ResultMap;

import app.media.EventTarget;
import app.media.MediaEvent;
import app.media.MediaEventListener;
import app.media.MediaItemId;

import app.messages.TaskAwaiter;

import app.messaging.IntentHandler;
import app.messaging.MessageChannel;

import app.player.PlayerHandle;

import app.playback.PlaybackSession;
import app.playback.PlaybackTimeline;
import app.playback.PlayerController;

import app.playbackstate.PlaybackState;

import app.queue.MediaQueue;

import app.results.SelectionResultSink;

import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.plugins.camerax.e2;
import io.flutter.plugins.camerax.t1_2;
import io.flutter.plugins.camerax.z0_2;
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry;
import io.flutter.plugins.firebase.crashlytics.FlutterError;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class e implements Runnable {
    public final int    a;
    public final Object       b;
    public final Object       c_2;
    public final Object       x;

    /**
     * The mode comes last here but is stored first; self becomes the receiver b, first becomes c_2
     * and second becomes x.
     */
    public e(Object self, Object first, Object second, int i)
    {
        a = i;
        b = self;
        c_2 = first;
        x = second;
    }

    @Override
    public final void run() {
        Object arg2 = x;
        Object arg1 = c_2;
        Object receiver = b;
        // Modes 0 through 9 only forward the receiver and both arguments, cast to the helper's
        // parameter types; nothing is caught, so helper exceptions reach the thread running this
        // job.
        switch (a) {
            case 0 :
                DefaultSurfaceProcessor.l(
                    (DefaultSurfaceProcessor)receiver,
                    (Runnable)arg1,
                    (Runnable)arg2
                );
                return;
            case 1 :
                InternalImageProcessor.b(
                    (InternalImageProcessor)receiver,
                    (ImageProcessor.Request)arg1,
                    (CallbackToFutureAdapter.Completer)arg2
                );
                return;
            case 2 :
                SurfaceProcessorNode.a(
                    (SurfaceProcessorNode)receiver,
                    (SurfaceEdge)arg1,
                    (Map.Entry)arg2
                );
                return;
            case 3 :
                AudioSource.b(
                    (AudioSource)receiver,
                    (Executor)arg1,
                    (AudioSource.AudioSourceCallback)arg2
                );
                return;
            case 4 :
                BufferedAudioStream.e(
                    (BufferedAudioStream)receiver,
                    (AudioStream.AudioStreamCallback)arg1,
                    (Executor)arg2
                );
                return;
            case 5 :
                Util.c(
                    (PendingFuture)receiver,
                    (FutureHost)arg1,
                    (FutureListener)arg2
                );
                return;
            case 6 :
                // Unlike the other forwarding modes, arg2 is passed without a cast.
                Util.a(
                    (FutureHost)receiver,
                    (Runnable)arg1,
                    arg2
                );
                return;
            case 7 :
                AudioRendererEventListener.EventDispatcher.h(
                    (AudioRendererEventListener.EventDispatcher)receiver,
                    (Format)arg1,
                    (DecoderReuseEvaluation)arg2
                );
                return;
            case 8 :
                DrmSessionEventListener.EventDispatcher.e(
                    (DrmSessionEventListener.EventDispatcher)receiver,
                    (DrmSessionEventListener)arg1,
                    (Exception)arg2
                );
                return;
            case 9 :
                MediaSourceEventListener.EventDispatcher.e(
                    (MediaSourceEventListener.EventDispatcher)receiver,
                    (MediaSourceEventListener)arg1,
                    (MediaLoadData)arg2
                );
                return;
            case 10 :
                {
                    AppInstance    app;
                    SelectionResultSink    sink;

                    // The receiver is not used in this mode; f's mode 2 posts it with the core
                    // host as receiver, and a new app and a fresh sink as the two arguments.
                    app = (AppInstance)arg1;
                    sink = (SelectionResultSink)arg2;

                    // Any failure here, including a failed await or a null name or null
                    // plugin-constants map, reaches the sink as an error instead of escaping the
                    // pool thread.
                    try {
                        app.ensureActive();
                        String name = app.name;
                        // The app is checked again before its options are read, not only before
                        // its name is read.
                        app.ensureActive();
                        OptionsData options = CoreHost.toOptionsData(app.options);
                        Boolean dataCollectionEnabled = app.getDataCollectionEnabled();
                        // This blocks the running thread until the plugin registry's task
                        // completes.
                        Map pluginConstants = (Map)TaskAwaiter.await(FlutterFirebasePluginRegistry.getPluginConstantsForFirebaseApp(app));
                        AppData appData = new AppData();
                        // These null checks run only after every value has been gathered, so a
                        // null name is reported only after the await above has finished.
                        if (name == null) {
                            throw new IllegalStateException("Nonnull field \"name\" is null.");
                        }
                        appData.name = name;
                        appData.options = options;
                        appData.dataCollectionEnabled = dataCollectionEnabled;
                        if (pluginConstants == null) {
                            throw new IllegalStateException("Nonnull field \"pluginConstants\" is null.");
                        }
                        appData.pluginConstants = pluginConstants;
                        sink.setResult(appData);
                    } catch (Exception exception) {
                        sink.setError(exception);
                    }
                    return;
                }
            case 11 :
                {
                    SelectionResultSink    sink;
                    AppInstance    app;
                    CrashlyticsHost    host;

                    sink = (SelectionResultSink)arg1;
                    app = (AppInstance)arg2;
                    host = (CrashlyticsHost)receiver;

                    try {
                        // The map stays empty unless the app is the default one, so a named
                        // secondary app gets an empty map back rather than an error.
                        AbstractMap hashmap = new ResultMap();
                        app.ensureActive();
                        // The flag is read for AppInstance.getDefault() and not for app itself,
                        // which is why this branch runs only when app's name equals "[DEFAULT]".
                        if (app.name.equals("[DEFAULT]")) {
                            hashmap.put("isCrashlyticsCollectionEnabled", CrashlyticsHost.isCollectionEnabled(host, AppInstance.getDefault()));
                        }
                        sink.setResult(hashmap);
                    } catch (Exception exception) {
                        sink.setError(exception);
                    }
                    return;
                }
            case 12 :
                {
                    Map    arguments;
                    SelectionResultSink    sink;

                    arguments = (Map)arg1;
                    sink = (SelectionResultSink)arg2;

                    try {
                        FirebaseMessaging messaging = FirebaseMessaging.c();
                        // A missing "enabled" key makes requireNonNull throw; that exception is
                        // caught and sent to the sink as an error.
                        Object enabled = arguments.get("enabled");
                        Objects.requireNonNull(enabled);
                        // A value that is not a Boolean throws ClassCastException, which is also
                        // reported to the sink.
                        messaging.i((Boolean)enabled);
                        AbstractMap hashmap = new ResultMap();
                        hashmap.put("isAutoInitEnabled", messaging.e.e());
                        sink.setResult(hashmap);
                    } catch (Exception exception) {
                        sink.setError(exception);
                    }
                    return;
                }
            case 13 :
                {
                    Future    future;
                    ResultCallback    callback;
                    MessageChannel    host;
                    t1_2    manager;

                    future = (PendingFuture)arg1;
                    callback = (ResultCallback)arg2;
                    host = (MessageChannel)receiver;
                    // The registry is cast to t1_2; all three checks and lookups on the provider
                    // below go through it.
                    manager = (t1_2)host.registry;

                    try {
                        // future.get blocks until the provider future completes; an execution or
                        // interruption failure goes to callback.error.
                        ProcessCameraProvider provider = (ProcessCameraProvider)future.get();
                        ChannelMessenger messenger = (ChannelMessenger)host.messenger;
                        // Only when manager.d returns false for this provider is a create message
                        // sent over the channel, carrying the identifier from manager.b as a
                        // single-element list.
                        if (!manager.d(provider)) {
                            e2 reply = new e2(1);
                            Long identifier = manager.b(provider);
                            new MessageChannel(
                                messenger,
                                "dev.flutter.pigeon.ProcessCameraProviderFlutterApi.create", new ChannelCodec(),
                                null
                            ).send(
                                new ArrayList<>(Collections.singletonList(identifier)),
                                new z0_2(reply, 4)
                            );
                        }
                        // callback.success runs as soon as send returns, whether or not the create
                        // message was sent, and its value is manager.e(provider) in both branches.
                        callback.success(manager.e(provider));
                    } catch (Exception exception) {
                        callback.error(exception);
                    }
                    return;
                }
            case 14 :
                {
                    CrashController    controller;
                    Thread              thread0;

                    // Nothing in this mode is caught; the timestamp is taken before the busy
                    // check, so it records when the job ran.
                    controller = ((CrashReporter)receiver).controller;
                    thread0 = Thread.currentThread();
                    long currentTimeMillis = System.currentTimeMillis();
                    CrashHandlerState handlerState = controller.handlerState;
                    // Writing is skipped when a handler state exists and its busy flag is set; a
                    // null handler state counts as not busy.
                    if (handlerState == null || !handlerState.busy.get()) {
                        // Integer division truncates to whole seconds; for example, 12999 ms gives
                        // 12 s.
                        long timestampSeconds = currentTimeMillis / 1000L;
                        String sessionId = controller.currentSessionId();
                        // Without an open session the event is dropped after a warning.
                        if (sessionId == null) {
                            Log.w("FirebaseCrashlytics",
                                    "Tried to write a non-fatal exception while no session was open.", null);
                        } else {
                            NonFatalEvent event = new NonFatalEvent(sessionId, timestampSeconds, (Map)arg2);
                            SessionRecorder recorder = controller.sessionRecorder;
                            String message = "Persisting non-fatal event for session ".concat(sessionId);
                            // Level 2 is Log.VERBOSE, so the message is always built but is logged
                            // only when verbose logging is on for the tag.
                            if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                                Log.v("FirebaseCrashlytics", message, null);
                            }
                            // arg1 is the error and arg2 the metadata map already wrapped in the
                            // event; false is passed as the last flag.
                            recorder.persistEvent((FlutterError)arg1, thread0, "error", event, false);
                        }
                    }
                    return;
                }
            case 15 :
                {
                    Intent    intent;
                    SelectionResultSink    sink;
                    IntentHandler    handler;

                    intent = (Intent)arg1;
                    sink = (SelectionResultSink)arg2;
                    handler = (IntentHandler)receiver;

                    // finally completes the sink with null even if handleIntent throws; that
                    // exception still propagates to the running thread after the sink is set.
                    try {
                        handler.handleIntent(intent);
                    } finally {
                        sink.setResult(null);
                    }
                    return;
                }
            case 16 :
                {
                    PlaybackSession    session;
                    ItemList    items;
                    PlaybackState    state;
                    PlayerHandle    player;
                    MediaQueue    queue;

                    session = (PlaybackSession)receiver;
                    items = ((CueConsumer)arg1).items();
                    state = session.state;
                    player = state.player;
                    queue = state.queue;
                    // The queue always receives a copy of the new items, even when the list is
                    // empty.
                    queue.items = ImmutableItems.copyOf(items);
                    // current and selected are updated only for a non-empty list, so an empty list
                    // leaves the previous current and selected in place.
                    if (!items.isEmpty()) {
                        queue.current = (MediaItemId)items.get(0);
                        MediaItemId selected = (MediaItemId)arg2;
                        queue.selected = selected;
                    }
                    // resolved is computed once and then kept, so later runs reuse it even after
                    // items or current change.
                    if (queue.resolved == null) {
                        queue.resolved = MediaQueue.resolve(
                            player,
                            (ImmutableItems)queue.items,
                            (MediaItemId)queue.current,
                            (PlaybackTimeline)queue.timeline
                        );
                    }
                    // The player's current state is pushed into the queue after the items are
                    // refreshed.
                    queue.update(((PlayerController)player).currentState());
                    return;
                }
            default :
                {
                    EventTarget    target;
                    MediaEvent                 event;

                    // Any other mode value, above 16 or negative, lands here: the target supplies
                    // the index and item id, arg1 the listener and arg2 the event.
                    target = (EventTarget)receiver;
                    int index = target.index;
                    event = (MediaEvent)arg2;
                    ((MediaEventListener)arg1).onItemEvent(
                        index,
                        target.itemId, event
                    );
                    return;
                }
        }
    }
}

/*
 * Adapts one stored target to many single-method callback interfaces, so one class can be passed
 * wherever media, camera, input, network or app callbacks are expected. Each instance pairs an
 * integer kind with a target. Each interface method casts the target to the type it needs and
 * forwards its arguments. Only accept, apply, attachCompleter, the one-argument invoke and
 * timeUsToTargetTime branch on kind; the others ignore it. The creator must match kind to target
 * type, because a mismatch shows up as a ClassCastException only when the callback fires.
 */
package app.prisano;

import android.os.Bundle;
import android.view.View;

import androidx.camera.camera2.internal.compat.workaround.WaitForRepeatingRequestStart;
import androidx.camera.core.impl.CameraRepository;
import androidx.camera.core.impl.LiveDataObservable;
import androidx.camera.video.internal.audio.AudioSource;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.media2.session.MediaController;
import androidx.media3.common.FlagSet;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.RandomTrackSelection;
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil;
import androidx.media3.extractor.BinarySearchSeeker;
import androidx.media3.extractor.FlacStreamMetadata;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.mp4.Track;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleExtractor;

import app.card.continuation.CardRepositoryEventHandler;
import app.converters.BundleConverter;
import app.crashhandler.DispatchingLambda;
import app.extractor.StreamState;
import app.extractor.TimestampConverter;
import app.functional.PredicateInvoker;
import app.functional.ValueConsumer;
import app.functional.ValueFunction;
import app.subtitles.CueConsumer;
import app.ui.actions.PinEventHandler;
import app.util.BuildVersion;

import at.privatra.sdk.token.libraries.com.squareup.okhttp3.okhttp.Lib__Call;
import at.privatra.sdk.token.libraries.com.squareup.okhttp3.okhttp.Lib__EventListener;
import at.privatra.sdk.ui.business.card.CardRepositoryImpl;
import at.privatra.sdk.ui.business.models.CardCellModel;
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragmentImpl;
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragmentImpl;

import java.util.List;

public final class CallbackAdapter implements PredicateInvoker, ValueConsumer, CallbackToFutureAdapter.Resolver, InputConnectionCompat.OnCommitContentListener, MediaController.ControllerCallbackRunnable, ListenerSet.Event, ListenerSet.IterationFinishedEvent, DefaultTrackSelector.TrackInfo.Factory, TrackSelectionUtil.AdaptiveTrackSelectionFactory, BinarySearchSeeker.SeekTimestampConverter, BundleConverter, Consumer, Lib__EventListener.Factory, ValueFunction, TimestampConverter {
    /**
     * Selects a branch in the switching methods, and values not named in a switch fall to its
     * default. For example, kind 0 in accept reaches the PinEventHandler path just as 28 does.
     */
    public final int kind;
    /**
     * Receives every forwarded call; it is cast on each invocation, not at construction, so a
     * wrong type is caught only when the callback runs.
     */
    public final Object target;

    public CallbackAdapter(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object obj) {
        // Kinds 1 and 26 both pass the value straight to a CallbackFunction target.
        switch (this.kind) {
            case 1:
                BCUiVasWebViewFragmentImpl.Companion companion = BCUiVasWebViewFragmentImpl.Companion;
                ((CallbackFunction) this.target).invoke(obj);
                return;
            case 15:
                // Hands the target extractor and the cue batch to a static helper on
                // SubtitleExtractor.
                SubtitleExtractor.a((SubtitleExtractor) this.target, (CuesWithTiming) obj);
                return;
            case 16:
                // The cast comes before consume, so a value of another type fails here rather than
                // inside the consumer.
                CuesWithTiming timing = (CuesWithTiming) obj;
                ((CueConsumer) this.target).consume(timing);
                return;
            case 19:
                // Kinds 19 through 25 have identical bodies: each passes the value unchanged to a
                // CardRepositoryEventHandler target.
                CardRepositoryImpl.Companion companion2 = CardRepositoryImpl.Companion;
                ((CardRepositoryEventHandler) this.target).invoke(obj);
                return;
            case 20:
                CardRepositoryImpl.Companion companion3 = CardRepositoryImpl.Companion;
                ((CardRepositoryEventHandler) this.target).invoke(obj);
                return;
            case 21:
                CardRepositoryImpl.Companion companion4 = CardRepositoryImpl.Companion;
                ((CardRepositoryEventHandler) this.target).invoke(obj);
                return;
            case 22:
                CardRepositoryImpl.Companion companion5 = CardRepositoryImpl.Companion;
                ((CardRepositoryEventHandler) this.target).invoke(obj);
                return;
            case 23:
                CardRepositoryImpl.Companion companion6 = CardRepositoryImpl.Companion;
                ((CardRepositoryEventHandler) this.target).invoke(obj);
                return;
            case 24:
                CardRepositoryImpl.Companion companion7 = CardRepositoryImpl.Companion;
                ((CardRepositoryEventHandler) this.target).invoke(obj);
                return;
            case 25:
                CardRepositoryImpl.Companion companion8 = CardRepositoryImpl.Companion;
                ((CardRepositoryEventHandler) this.target).invoke(obj);
                return;
            case 26:
                BCUiWebViewFragmentImpl.Companion companion9 = BCUiWebViewFragmentImpl.Companion;
                ((CallbackFunction) this.target).invoke(obj);
                return;
            case 28:
                ((PinEventHandler) this.target).invoke(obj);
                return;
            // Any unlisted kind, such as 14 meant for apply, lands here and casts the target to
            // PinEventHandler, which throws if the target is another type.
            default:
                ((PinEventHandler) this.target).invoke(obj);
                return;
        }
    }

    @Override // app.functional.ValueFunction
    public Object apply(Object obj) {
        // Kind 14 asks the FragmentedMp4Extractor target for its modified version of the Track;
        // every other kind goes through a DispatchingLambda.
        switch (this.kind) {
            case 14:
                Track track = (Track) obj;
                return ((FragmentedMp4Extractor) this.target).modifyTrack(track);
            default:
                CardRepositoryImpl.Companion companion = CardRepositoryImpl.Companion;
                // The handler's result is cast to CardCellModel, so a handler returning another
                // type throws ClassCastException here.
                CardCellModel cardCellModel = (CardCellModel) ((DispatchingLambda) this.target).invoke(obj);
                return cardCellModel;
        }
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // Kinds 2, 3 and 4 pick camera helpers, and every other kind uses AudioSource. Each helper
        // gets the target and the completer, and its result becomes the future's debug tag.
        switch (this.kind) {
            case 2:
                return WaitForRepeatingRequestStart.b((WaitForRepeatingRequestStart) this.target, completer);
            case 3:
                return CameraRepository.b((CameraRepository) this.target, completer);
            case 4:
                return LiveDataObservable.a((LiveDataObservable) this.target, completer);
            default:
                return AudioSource.a((AudioSource) this.target, completer);
        }
    }

    @Override // at.privatra.sdk.token.libraries.com.squareup.okhttp3.okhttp.Lib__EventListener.Factory
    public Lib__EventListener create(Lib__Call lib__Call) {
        // The Lib__Call argument is not consulted, so every call returns the same stored listener.
        Lib__EventListener listener = Lib__EventListener.NONE;
        return (Lib__EventListener) this.target;
    }

    @Override // androidx.media3.exoplayer.trackselection.TrackSelectionUtil.AdaptiveTrackSelectionFactory
    public ExoTrackSelection createAdaptiveTrackSelection(ExoTrackSelection.Definition definition) {
        // Forwards the definition, with the target factory, to a static helper.
        return RandomTrackSelection.Factory.a((RandomTrackSelection.Factory) this.target, definition);
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object obj) {
        // ListenerSet calls this once per registered listener. Kind 8 passes a Tracks target and
        // other kinds a MediaMetadata target, along with that listener, to SimpleBasePlayer
        // helpers.
        switch (this.kind) {
            case 8:
                SimpleBasePlayer.d((Tracks) this.target, (Player.Listener) obj);
                return;
            default:
                SimpleBasePlayer.F((MediaMetadata) this.target, (Player.Listener) obj);
                return;
        }
    }

    @Override // androidx.core.view.inputmethod.InputConnectionCompat.OnCommitContentListener
    public boolean onCommitContent(InputContentInfoCompat inputContentInfoCompat, int i, Bundle bundle) {
        return InputConnectionCompat.a((View) this.target, inputContentInfoCompat, i, bundle);
    }

    @Override // androidx.media2.session.MediaController.ControllerCallbackRunnable
    public void run(MediaController.ControllerCallback controllerCallback) {
        MediaController.a((MediaController) this.target, controllerCallback);
    }

    @Override // app.functional.PredicateInvoker
    public boolean test(Object obj) {
        // The result is unboxed, so a null result throws NullPointerException and a non-Boolean
        // one throws ClassCastException.
        return ((Boolean) ((CallbackFunction) this.target).invoke(obj)).booleanValue();
    }

    @Override // androidx.media3.extractor.BinarySearchSeeker.SeekTimestampConverter
    public long timeUsToTargetTime(long j) {
        // Kind 13 asks FLAC stream metadata for the sample number at time j; other kinds compute
        // it from a StreamState target.
        switch (this.kind) {
            case 13:
                return ((FlacStreamMetadata) this.target).getSampleNumber(j);
            default:
                // Multiplying before dividing keeps precision. With sampleRate 44100 and j of
                // 1,500,000 the result is 66,150, whereas dividing j by 1,000,000 first would give
                // 1 and then 44,100. The value then goes to constrain with bounds 0 and
                // sampleCount - 1.
                StreamState streamState = (StreamState) this.target;
                // maps a time in microseconds to a sample index within the stream
                return BuildVersion.constrain((j * streamState.sampleRate) / 1000000, 0L, streamState.sampleCount - 1L);
        }
    }

    @Override // androidx.media3.exoplayer.trackselection.DefaultTrackSelector.TrackInfo.Factory
    public List create(int i, TrackGroup trackGroup, int[] iArr) {
        // Builds track info from renderer index i, the group and the int array via a static helper
        // that uses the stored selector parameters.
        return DefaultTrackSelector.a((DefaultTrackSelector.Parameters) this.target, i, trackGroup, iArr);
    }

    @Override // androidx.media3.common.util.ListenerSet.IterationFinishedEvent
    public void invoke(Object obj, FlagSet flagSet) {
        // Runs after a ListenerSet iteration with the SimpleBasePlayer target, the listener and
        // the collected event flags.
        SimpleBasePlayer.s((SimpleBasePlayer) this.target, (Player.Listener) obj, flagSet);
    }
}

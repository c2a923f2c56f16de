/*
 * Converts, maps and decodes values for media and layout callbacks in one stateless class whose
 * only field is kind. apply and getInterpolation switch on kind; every other method forwards its
 * arguments to a fixed static helper or listener call and ignores kind. In apply most kinds move a
 * media3 type into or out of a Bundle, so one instance is made per type and direction.
 */
package app.prisano;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceView;

import androidx.constraintlayout.core.state.Interpolator;
import androidx.constraintlayout.core.state.Transition;
import androidx.media3.common.DebugViewProvider;
import androidx.media3.common.FlagSet;
import androidx.media3.common.Format;
import androidx.media3.common.Label;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.StreamKey;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.image.BitmapFactoryImageDecoder;
import androidx.media3.exoplayer.source.chunk.ChunkExtractor;
import androidx.media3.exoplayer.source.chunk.MediaParserChunkExtractor;
import androidx.media3.extractor.TrackOutput;

import app.converters.BundleConverter;
import app.functional.ValueFunction;

import at.privatra.sdk.ui.utils.rx.Nullable;

import java.util.List;

public final class MultiDispatcher implements ValueFunction, Interpolator, DebugViewProvider, BundleConverter, ListenerSet.Event, CacheKeyFactory, ListenerSet.IterationFinishedEvent, BitmapFactoryImageDecoder.BitmapDecoder, ChunkExtractor.Factory {
    /**
     * Each of the two switches reads this separately, so one value means different things in each:
     * kind 2 selects an interpolation curve but falls to apply's default Cue branch.
     */
    public final int kind;

    public MultiDispatcher(int i) {
        this.kind = i;
    }

    @Override // app.functional.ValueFunction
    public Object apply(Object obj) {
        // Kinds 10 to 15 and 20 to 23 come in write and read pairs; for example, 12 writes a
        // StreamKey to a Bundle and 14 reads one back. Kinds 17, 18, 19 and 24 only read from a
        // Bundle.
        switch (this.kind) {
            case 0:
                // Kinds 0 and 1 run the TextBuilder mappers and cast their results, so a mapper
                // returning another type throws ClassCastException.
                return (Nullable) TextBuilder.nullableMapper.invoke(obj);
            case 1:
                return (List) TextBuilder.listMapper.invoke(obj);
            case 10:
                return Label.fromBundle((Bundle) obj);
            case 11:
                return ((Label) obj).toBundle();
            case 12:
                return ((StreamKey) obj).toBundle();
            case 13:
                return ((MediaItem.SubtitleConfiguration) obj).toBundle();
            case 14:
                return StreamKey.fromBundle((Bundle) obj);
            case 15:
                return MediaItem.SubtitleConfiguration.fromBundle((Bundle) obj);
            case 17:
                return Timeline.Window.fromBundle((Bundle) obj);
            case 18:
                return Timeline.Period.fromBundle((Bundle) obj);
            case 19:
                return Format.fromBundle((Bundle) obj);
            case 20:
                return ((TrackSelectionOverride) obj).toBundle();
            case 21:
                return TrackSelectionOverride.fromBundle((Bundle) obj);
            case 22:
                return ((Tracks.Group) obj).toBundle();
            case 23:
                return Tracks.Group.fromBundle((Bundle) obj);
            case 24:
                return Cue.fromBundle((Bundle) obj);
            // Every unlisted kind, including 16, treats the input as a Cue, so passing a Bundle
            // here throws ClassCastException.
            default:
                return ((Cue) obj).toBinderBasedBundle();
        }
    }

    @Override // androidx.media3.datasource.cache.CacheKeyFactory
    public String buildCacheKey(DataSpec dataSpec) {
        return CacheKeyFactory.b(dataSpec);
    }

    @Override // androidx.media3.exoplayer.source.chunk.ChunkExtractor.Factory
    public ChunkExtractor createProgressiveMediaExtractor(int i, Format format, boolean z, List list, TrackOutput trackOutput, PlayerId playerId) {
        return MediaParserChunkExtractor.a(i, format, z, list, trackOutput, playerId);
    }

    @Override // androidx.media3.exoplayer.image.BitmapFactoryImageDecoder.BitmapDecoder
    public Bitmap decode(byte[] bArr, int i) {
        // The helper takes the int first and the bytes second, so the arguments are swapped on the
        // way through.
        return BitmapFactoryImageDecoder.Factory.a(i, bArr);
    }

    @Override // androidx.media3.common.DebugViewProvider
    public SurfaceView getDebugPreviewSurfaceView(int i, int i2) {
        return DebugViewProvider.a(i, i2);
    }

    @Override // androidx.constraintlayout.core.state.Interpolator
    public float getInterpolation(float f) {
        // Kinds 2 to 7 each pick a different Transition curve helper; 0, 1 and any other unlisted
        // value get the default one.
        switch (this.kind) {
            case 2:
                return Transition.a(f);
            case 3:
                return Transition.h(f);
            case 4:
                return Transition.f(f);
            case 5:
                return Transition.e(f);
            case 6:
                return Transition.c(f);
            case 7:
                return Transition.g(f);
            default:
                return Transition.b(f);
        }
    }

    /**
     * Tells each listener handed over by ListenerSet that the first frame was rendered; the
     * listener must be a Player.Listener.
     */
    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object obj) {
        ((Player.Listener) obj).onRenderedFirstFrame();
    }

    @Override // androidx.media3.common.util.ListenerSet.IterationFinishedEvent
    public void invoke(Object obj, FlagSet flagSet) {
        // Forwards each analytics listener and the flags from the finished iteration to a static
        // helper on DefaultAnalyticsCollector.
        DefaultAnalyticsCollector.n0((AnalyticsListener) obj, flagSet);
    }
}

/*
 * Groups several single-method callbacks, with kind choosing the component built and the toString
 * text. Its main logic is one step of Data Matrix ASCII encodation: it packs digit pairs, writes a
 * latch codeword when another mode is chosen, and otherwise writes one or two codewords for the
 * current character. Other members give a microsecond elapsed-time clock, a codec adapter chosen
 * by SDK level and a module choice from installed and available versions. It also supplies an
 * empty chunk iterator and no-op or logging callbacks.
 */
package io.flutter.plugins.camerax;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import at.privatra.sdk.ui.libraries.com.google.zxing.datamatrix.encoder.Lib__HighLevelEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

public final class EncodingAdapter implements codec.CodecAdapterFactory, components.ComponentFactory, datamatrix.EncoderStep, media.DataSourceSetter, modules.ModuleSelectionPolicy, app.events.BundleCallback, timing.TimeSource, app.functional.ValueConsumer, clock.Clock, chunks.ChunkIterator {
    public final int kind;

    public EncodingAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public long currentTimeMicros() {
        // Converts milliseconds elapsed since boot to microseconds; for example, 5,000 ms gives
        // 5,000,000.
        return SystemClock.elapsedRealtime() * 1000;
    }

    @Override
    public void onBundle(Bundle evt) {
        // Level 3 is Log.DEBUG, so the message is written only when debug logging is on for that
        // tag.
        if (!Log.isLoggable("FirebaseCrashlytics", 3)) {
            return;
        }
        Log.d("FirebaseCrashlytics", "Skipping logging Crashlytics event to Firebase, no Firebase Analytics", null);
    }

    @Override
    public void accept(Object obj) {
    }

    @Override
    public void encodeChar(datamatrix.EncoderContext state) {
        int startPos = state.pos;
        String message = state.message;
        int digitCount = Lib__HighLevelEncoder.determineConsecutiveDigitCount(message, startPos);
        // Two or more digits ahead: the pair is packed into one codeword and pos advances by 2.
        if (digitCount >= 2) {
            int first = message.charAt(state.pos);
            int second = message.charAt(state.pos + 1);
            if (!Lib__HighLevelEncoder.c((char) first) || !Lib__HighLevelEncoder.c((char) second)) {
                throw new IllegalArgumentException("not digits: " + ((char) first) + ((char) second));
            }
            // The codeword is the two-digit value plus 130; for example, "47" gives 4*10+7+130 =
            // 177.
            state.writeCodeword((char) ((((char) (first - 48)) * '\n') + ((char) (second - 48)) + 130));
            state.pos += 2;
            return;
        }
        int current = state.currentChar();
        // A nonzero mode from f means another encodation takes over. The latch codeword is written
        // and newEncoding set, but pos does not move, so the new mode encodes this same character.
        int mode = Lib__HighLevelEncoder.f(message, state.pos, 0);
        if (mode != 0) {
            if (mode == 1) {
                state.writeCodeword((char) 230);
                state.newEncoding = 1;
                return;
            }
            if (mode != 2) {
                if (mode != 3) {
                    if (mode != 4) {
                        if (mode != 5) {
                            // Any mode outside 0 to 5 is rejected here.
                            throw new IllegalStateException(unnamed.TextUtil.prefixed(mode, "Illegal mode: "));
                        }
                        state.writeCodeword((char) 231);
                        state.newEncoding = 5;
                        return;
                    }
                    state.writeCodeword((char) 240);
                    state.newEncoding = 4;
                    return;
                }
                state.writeCodeword((char) 238);
                state.newEncoding = 3;
                return;
            }
            state.writeCodeword((char) 239);
            state.newEncoding = 2;
            return;
        }
        // When d accepts the character, it takes two codewords: 235, then the value minus 127, so
        // 200 gives 235, 73. Otherwise it takes one codeword of value plus 1, so 'A' (65) gives
        // 66.
        if (Lib__HighLevelEncoder.d((char) current)) {
            state.writeCodeword((char) 235);
            state.writeCodeword((char) (current - Byte.MAX_VALUE));
        } else {
            state.writeCodeword((char) (current + 1));
        }
        state.pos++;
    }

    @Override
    public void setDataSource(MediaMetadataRetriever retriever, Object source) {
        retriever.setDataSource(new media.ByteBufferDataSource((ByteBuffer) source));
    }

    @Override
    public codec.CodecAdapter createAdapter(codec.CodecConfiguration configuration) throws IOException {
        // Any SDK level below 31 takes the y_2 path. Only 31 and above build an asynchronous
        // adapter for the format's track type.
        if (util.BuildVersion.sdkInt < 23 || util.BuildVersion.sdkInt < 31) {
            y_2 syncFactory = new y_2();
            return syncFactory.e(configuration);
        }
        int trackType = util.MimeUtils.trackType(configuration.format.mimeType);
        util.TimeSync.logInfo("DMCodecAdapterFactory", "Creating an asynchronous MediaCodec adapter for track type " + util.BuildVersion.trackTypeName(trackType));
        adapters.AsyncCodecAdapterFactory asyncFactory = new adapters.AsyncCodecAdapterFactory(trackType);
        return asyncFactory.createAdapter(configuration);
    }

    @Override
    public Object createComponent(injection.ComponentContainer container) {
        switch (this.kind) {
            case 4:
                // Kind 4 receives a provider for CoreTransport rather than a resolved instance.
                // Kind 8 wraps the container's Context, and all other kinds build a
                // SessionCoordinator.
                return new core.CoreProviders(container.getProvider(core.CoreTransport.class));
            case 8:
                return new core.ContextHolder((Context) container.get(Context.class));
            default:
                return new tracking.SessionCoordinator((tracking.SessionGenerator) container.get(tracking.SessionGenerator.class), (core.CoreProviders) container.get(core.CoreProviders.class), (core.CoreConfig) container.get(core.CoreConfig.class));
        }
    }

    @Override
    public boolean next() {
        // Because next always returns false and both time getters throw, this behaves as an
        // iterator over no chunks.
        return false;
    }

    @Override
    public long getChunkEndTimeUs() {
        throw new NoSuchElementException();
    }

    @Override
    public long getChunkStartTimeUs() {
        throw new NoSuchElementException();
    }

    @Override
    public selection.ModuleSelection resolveModule(Context context, String optionalModuleName, modules.ModuleVersions vendor) {
        selection.ModuleSelection result = new selection.ModuleSelection();
        // The installed module is checked first. Any nonzero version selects choice 1, and
        // availability is then not checked.
        result.moduleVersion = vendor.checkModule(context, optionalModuleName, true);
        if (result.moduleVersion != 0) {
            result.choice = 1;
        } else {
            result.availableVersion = vendor.checkAvailability(context, optionalModuleName);
            // A module that is not installed but is available gives choice -1. When both checks
            // return 0, choice keeps the default it has in ModuleSelection.
            if (result.availableVersion != 0) {
                result.choice = -1;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 11:
                return "EmptyConsumer";
            default:
                return super.toString();
        }
    }
}

/*
 * Predicate over track formats whose field a picks one of two checks. When a is 0, a Format goes
 * to DefaultTrackSelector.f with b as the selector. Any other value treats b as a
 * PlayerSessionState and decides whether an audio track passes the channel-count limit. That
 * second check reads the parameters, bypass flag and spatializer while holding the session's lock,
 * so it sees one consistent state.
 */
package androidx.media3.exoplayer.trackselection;

import android.media.Spatializer;

import androidx.media3.common.Format;

import app.cache.disk.DiskEditor;

import functional.ObjectPredicate;

import java.util.Objects;

import session.PlayerSessionState;

import platform.BuildVersion;

import format.TrackFormatInfo;

public final class a_2 implements ObjectPredicate {
    public final int a;
    public final Object b;

    public a_2(Object b, int a) {
        this.a = a;
        this.b = b;
    }

    @Override
    public final boolean apply(Object trackFormat) {
        switch (this.a) {
            case 0:
                // Callers must pair a with matching types, because a wrong b or input fails its
                // cast with ClassCastException.
                return DefaultTrackSelector.f((DefaultTrackSelector) this.b, (Format) trackFormat);
            default:
                PlayerSessionState playerSessionState = (PlayerSessionState) this.b;
                TrackFormatInfo trackFormatInfo = (TrackFormatInfo) trackFormat;
                synchronized (playerSessionState.lock) {
                    // Only tracks with more than two channels, with the limit on and not bypassed,
                    // reach the checks below; every other track falls through to return true.
                    if (playerSessionState.parameters.limitChannelCount && !playerSessionState.channelLimitBypassed && trackFormatInfo.channelCount > 2) {
                        String str = trackFormatInfo.sampleMimeType;
                        boolean supported = false;
                        boolean dolbyMime = str != null && (Objects.equals(str, "audio/eac3-joc") || Objects.equals(str, "audio/ac4") || Objects.equals(str, "audio/ac3") || Objects.equals(str, "audio/eac3"));
                        // These MIME types pass unless a spatializer with its flag set exists on API 32+.
                        if (dolbyMime && BuildVersion.sdkInt >= 32) {
                            DiskEditor editor = playerSessionState.spatializer;
                            if (editor == null || !editor.flag) {
                                return true;
                            }
                        } else if (dolbyMime) {
                            return true;
                        }
                        // For other multichannel MIME types, e.g. a six-channel AAC track, the
                        // result is false below API 32. On API 32 and later it passes only if the
                        // spatializer exists, is flagged, is available and is enabled, and
                        // canSpatialize accepts the format with the session's audio attributes.
                        if (BuildVersion.sdkInt >= 32) {
                            DiskEditor diskEditor = playerSessionState.spatializer;
                            if (diskEditor == null || !diskEditor.flag || !((Spatializer) diskEditor.entry).isAvailable() || !((Spatializer) playerSessionState.spatializer.entry).isEnabled()) {
                                // supported is never set to true, so this path always rejects the
                                // track.
                                return supported;
                            }
                            return playerSessionState.spatializer.canSpatialize(trackFormatInfo, playerSessionState.audioAttributes);
                        }
                        return supported;
                    }
                    return true;
                }
        }
    }
}

/*
 * Converts track-selection objects to and from Bundle form. Values 0 and 1 of a serialize a
 * TrackGroupArray or SelectionOverride. Value 2 rebuilds a TrackGroupArray, and any other value
 * rebuilds a SelectionOverride. The input must match a, or its cast fails.
 */
package androidx.media3.exoplayer.trackselection;

import android.os.Bundle;

import androidx.media3.exoplayer.source.TrackGroupArray;

import functional.BundleConverter;

public final class d_2 implements BundleConverter {
    public final int a;

    public d_2(int a) {
        this.a = a;
    }

    @Override
    public final Object apply(Object trackGroup) {
        switch (a) {
            case 0:
                return ((TrackGroupArray) trackGroup).toBundle();
            case 1:
                return ((DefaultTrackSelector.SelectionOverride) trackGroup).toBundle();
            case 2:
                return TrackGroupArray.fromBundle((Bundle) trackGroup);
            default:
                return DefaultTrackSelector.SelectionOverride.fromBundle((Bundle) trackGroup);
        }
    }
}

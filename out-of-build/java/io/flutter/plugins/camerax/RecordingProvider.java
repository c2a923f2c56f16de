/*
 * Resolves an id to the Recording stored in the shared t1_2 instance manager. It throws
 * NullPointerException when nothing is stored under the id, and ClassCastException when the stored
 * object is not a Recording.
 */
package io.flutter.plugins.camerax;

import androidx.camera.video.Recording;

import java.util.Objects;

public final class RecordingProvider {
    public final t1_2 instanceManager;

    public RecordingProvider(t1_2 instanceManager) {
        this.instanceManager = instanceManager;
    }

    public Recording getRecording(Long id) {
        Object obj = instanceManager.f(id);
        Objects.requireNonNull(obj);
        return (Recording) obj;
    }
}

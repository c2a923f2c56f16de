/*
 * A single tracker is shared by the whole process. get(Context) creates it and registers it with
 * ProcessLifecycleOwner, and get() returns it or throws. Each process start or stop sets the flag
 * before every listener is called.
 */
package at.privatra.sdk.token.libraries.com.sjl.util;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement (stubs/) for the foreground/background tracker the SDK names: follows the whole
 * process through androidx ProcessLifecycleOwner (started = foreground, stopped = background) and
 * tells the listeners.
 */
public final class Lib__Foreground implements DefaultLifecycleObserver {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static Lib__Foreground instance;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean foreground;

    /**
     * The tracker, created on the first call; the context must lead to the Application.
     */
    public static synchronized Lib__Foreground get(Context context) {
        if (instance == null) {
            if (!(context.getApplicationContext() instanceof Application)) {
                throw new IllegalStateException("Foreground is not initialised and cannot obtain the Application object");
            }
            instance = new Lib__Foreground();
            ProcessLifecycleOwner.get().getLifecycle().addObserver(instance);
        }
        return instance;
    }

    public static synchronized Lib__Foreground get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised - invoke at least once with parameterised get(Context)");
        }
        return instance;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return !foreground;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        foreground = true;
        for (Listener listener : listeners) {
            listener.onBecameForeground();
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        foreground = false;
        for (Listener listener : listeners) {
            listener.onBecameBackground();
        }
    }
}

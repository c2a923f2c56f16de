package at.privatra.sdk.ui.presentation.viewservices.lifecycle;

import io.reactivex.Observable;

/** An async service to observe the lifecycle */
public interface LifecycleObserver {
    /**
     * Get an observable for detecting if the application is in foreground or background.
     * @return An observable which should emit changes as soon as the lifecycle changes.
     */
    Observable<Boolean> isForeground();
}

package at.privatra.sdk.ui.presentation.viewservices.progress;

import com.jakewharton.rxrelay2.BehaviorRelay;
import io.reactivex.disposables.Disposable;

/** An async service to show progress or dismiss it */
public interface ProgressService extends Disposable {
    /**
     * Redeclared here from the extended Disposable interface, so callers can dispose the progress
     * service directly.
     */
    @Override
    void dispose();

    boolean isDisposed();

    /**
     * @return the observable progress visibility.
     */
    BehaviorRelay<Boolean> getProgressVisible();

    /**
     * Forces the progress state.
     * @param loading The new loading state to force.
     */
    void forceProgress(boolean loading);
}

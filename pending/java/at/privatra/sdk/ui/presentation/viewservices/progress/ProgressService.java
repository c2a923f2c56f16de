package at.privatra.sdk.ui.presentation.viewservices.progress;

import nd.b;

/** An async service to show progress or dismiss it */
public interface ProgressService extends b {
    /**
     * Redeclared here from the extended nd.b interface, so callers can dispose the progress
     * service directly.
     */
    @Override
    void dispose();

    boolean isDisposed();

    /**
     * @return the observable progress visibility.
     */
    yb.b getProgressVisible();

    /**
     * Forces the progress state.
     * @param loading The new loading state to force.
     */
    void forceProgress(boolean loading);
}

package at.privatra.sdk.ui.presentation.viewservices.permission;

import at.privatra.sdk.ui.presentation.viewservices.ViewRequest;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * An async service to handle permissions both ask AND check.
 */
public interface PermissionService extends Disposable {
    /**
     * Redeclared here from the extended nd.b interface, so the permission service exposes dispose
     * and isDisposed on its own type.
     */
    @Override
    void dispose();

    boolean isDisposed();

    /**
     * Check if the permission is currently granted.
     * @param permission The permission that should be checked.
     * @return true, if the permission is currently granted.
     */
    boolean isPermissionGranted(String permission);


    /**
     * Subscribe to view requests that should be answered with permission requests to the platform.
     * @param viewRequest The ViewRequest that is observed.
     */
    void subscribePermissionRequest(ViewRequest<PermissionRequest> viewRequest);
}

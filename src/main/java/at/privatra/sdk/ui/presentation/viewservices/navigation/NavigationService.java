package at.privatra.sdk.ui.presentation.viewservices.navigation;

import at.privatra.sdk.ui.presentation.viewservices.ViewRequest;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * An async service to navigate between different screens/nested screens/tabs/...
 */
public interface NavigationService extends Disposable {
    /**
     * Redeclared here from the extended Disposable interface, so the navigation service exposes dispose
     * and isDisposed on its own type.
     */
    @Override
    void dispose();

    boolean isDisposed();

    /**
     * Subscribe to view requests that should be answered with navigation requests to the platform.
     * @param viewRequest The ViewRequest that is observed.
     */
    void subscribeViewRequest(ViewRequest<NavigationRequest> viewRequest);


    /**
     * Execute a navigation request directly.
     * @param request The NavigationRequest that should be executed.
     */
    void executeNavigationRequest(NavigationRequest request);
}

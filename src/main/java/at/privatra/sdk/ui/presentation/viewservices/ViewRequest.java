package at.privatra.sdk.ui.presentation.viewservices;

import io.reactivex.rxjava3.core.Observable;

/**
 * Represents a view request from the presentation/viewmodel layer that must be handled by the view layer.
 */
public interface ViewRequest<TModel> {
    /**
     * Notify parties that the request was completed.
     * @return The notifications that the request was completed.
     */
    Observable<TModel> getNotifications();
}

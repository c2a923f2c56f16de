package at.privatra.sdk.ui.presentation.viewservices;

import ld.b;

/**
 * Represents a view request from the presentation/viewmodel layer that must be handled by the view layer.
 */
public interface ViewRequest<TModel> {
    /**
     * Notify parties that the request was completed.
     * @return The notifications that the request was completed.
     */
    b getNotifications();
}

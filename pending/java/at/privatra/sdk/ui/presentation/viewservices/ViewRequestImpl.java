package at.privatra.sdk.ui.presentation.viewservices;

import be.b;

/**
 * Represents a view request from the presentation/viewmodel layer that must be handled by the view layer.
 * @param <TModel> The model type to notify.
 */
public final class ViewRequestImpl<TModel> implements ViewRequest<TModel> {
    /**
     * Every raise publishes to this one instance, so all observers taken from getNotifications
     * share a single stream.
     */
    public final b notifications = new b();

    @Override
    public ld.b getNotifications() {
        return notifications;
    }

    /**
     * Notify parties that the request was completed.
     * @param model The model that is relevant.
     */
    public final void raise(TModel model) {
        notifications.y(model);
    }
}

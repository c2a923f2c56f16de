package at.privatra.sdk.ui.presentation.viewservices;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Represents a view request from the presentation/viewmodel layer that must be handled by the view layer.
 * @param <TModel> The model type to notify.
 */
public final class ViewRequestImpl<TModel> implements ViewRequest<TModel> {
    /**
     * Every raise publishes to this one instance, so all observers taken from getNotifications
     * share a single stream.
     */
    public final PublishSubject<TModel> notifications = PublishSubject.create();

    @Override
    public Observable<TModel> getNotifications() {
        return notifications;
    }

    /**
     * Notify parties that the request was completed.
     * @param model The model that is relevant.
     */
    public final void raise(TModel model) {
        notifications.onNext(model);
    }
}

package at.privatra.sdk.ui.presentation.viewservices.message;

import at.privatra.sdk.ui.presentation.viewservices.ViewRequest;

import io.reactivex.rxjava3.disposables.Disposable;

/** An async service to message the platform */
public interface MessageService extends Disposable {
    /**
     * Redeclared here from the extended Disposable interface, so a message service can be disposed and
     * queried directly.
     */
    @Override
    void dispose();

    boolean isDisposed();

    /**
     * Subscribe to message requests that should be answered with messages from the platform.
     * @param messageRequest The ViewRequest that is observed.
     */
    void subscribeMessageRequests(ViewRequest<MessageRequest> messageRequest);

    /**
     * Execute a message request directly.
     * @param messageRequest The MessageRequest that should be sent.
     */
    void executeMessageRequest(MessageRequest messageRequest);
}

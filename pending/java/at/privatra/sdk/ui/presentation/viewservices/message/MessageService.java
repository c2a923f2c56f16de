package at.privatra.sdk.ui.presentation.viewservices.message;

import at.privatra.sdk.ui.presentation.viewservices.ViewRequest;

import nd.b;

/** An async service to message the platform */
public interface MessageService extends b {
    /**
     * Redeclared here from the extended nd.b interface, so a message service can be disposed and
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

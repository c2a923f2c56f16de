package at.privatra.sdk.ui.features.webview;

import at.privatra.sdk.ui.business.notification.BCUiEventType;

/**
 * Sent with event type ALL; loading carries the current loading state.
 */
public final class BCUiWebViewEventOnLoading extends BCUiWebViewEvent {

    public final boolean loading;

    public BCUiWebViewEventOnLoading(boolean loading) {
        super(BCUiEventType.ALL, null);
        this.loading = loading;
    }

    public final boolean isLoading() {
        return loading;
    }
}

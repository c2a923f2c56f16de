package at.privatra.sdk.ui.features.webview;

import at.privatra.sdk.ui.business.notification.BCUiEventType;

/**
 * Sent with event type ALL; progress is passed through unchanged with no range check.
 */
public final class BCUiWebViewEventOnLoadingProgressChanged extends BCUiWebViewEvent {

    public final int progress;

    public BCUiWebViewEventOnLoadingProgressChanged(int progress) {
        super(BCUiEventType.ALL, null);
        this.progress = progress;
    }

    public final int getProgress() {
        return progress;
    }
}

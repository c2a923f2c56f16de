package at.privatra.sdk.ui.features.webview;

import at.privatra.sdk.ui.business.notification.BCUiEventType;

/**
 * Unlike the internal events, this one is sent with type ALL; resumeAllowed carries the decision.
 */
public final class BCUiWebViewEventOnAllowResume extends BCUiWebViewEvent {

    public final boolean resumeAllowed;

    public BCUiWebViewEventOnAllowResume(boolean resumeAllowed) {
        super(BCUiEventType.ALL, null);
        this.resumeAllowed = resumeAllowed;
    }

    public final boolean isResumeAllowed() {
        return resumeAllowed;
    }
}

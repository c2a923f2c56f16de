/*
 * Tracking event carrying a single loading flag, tagged with BCUiEventType.ALL and read back
 * through isLoading().
 */
package at.privatra.sdk.ui.business.notification;

public final class BCUiTrackingEventIsLoading extends BCUiTrackingEvent {

    public final boolean isLoading;

    public BCUiTrackingEventIsLoading(boolean isLoading) {
        super(BCUiEventType.ALL);
        this.isLoading = isLoading;
    }

    public final boolean isLoading() {
        return this.isLoading;
    }

}

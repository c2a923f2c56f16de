/*
 * Tracking event for completed onboarding, tagged with BCUiEventType.ALL and carrying the contract
 * id given at construction.
 */
package at.privatra.sdk.ui.business.notification;

public final class BCUiTrackingEventOnOnboardingCompleted extends BCUiTrackingEvent {

    public final String contractId;

    public BCUiTrackingEventOnOnboardingCompleted(String contractId) {
        super(BCUiEventType.ALL);
        this.contractId = contractId;
    }

    public final String getContractId() {
        return this.contractId;
    }

}

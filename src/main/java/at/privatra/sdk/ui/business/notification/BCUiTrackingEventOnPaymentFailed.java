/*
 * Tracking event for a failed payment, tagged with BCUiEventType.ALL; the constructor's orderId
 * argument is stored in contractId.
 */
package at.privatra.sdk.ui.business.notification;

public final class BCUiTrackingEventOnPaymentFailed extends BCUiTrackingEvent {

    public final String contractId;

    public BCUiTrackingEventOnPaymentFailed(String orderId) {
        super(BCUiEventType.ALL);
        this.contractId = orderId;
    }

    public final String getContractId() {
        return this.contractId;
    }

}

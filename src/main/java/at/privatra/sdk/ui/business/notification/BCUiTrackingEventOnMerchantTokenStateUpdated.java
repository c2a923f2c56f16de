/*
 * Tracking event for a merchant token state update, tagged with BCUiEventType.ALL and carrying the
 * contract id given at construction.
 */
package at.privatra.sdk.ui.business.notification;

public final class BCUiTrackingEventOnMerchantTokenStateUpdated extends BCUiTrackingEvent {

    public final String contractId;

    public BCUiTrackingEventOnMerchantTokenStateUpdated(String contractId) {
        super(BCUiEventType.ALL);
        this.contractId = contractId;
    }

    public final String getContractId() {
        return this.contractId;
    }

}

package at.privatra.sdk.bluetooth;

/**
 * The state of a vending machine session: the connect steps, then the product and payment steps.
 */
public enum BCVendingMachineState {
    NOT_CONNECTED,
    TRYING_TO_CONNECT,
    CONNECTED,
    SESSION_STARTED,
    APP_PRODUCT_SELECTION,
    APP_PRODUCT_SELECTED,
    PRODUCT_SELECTED,
    PAYMENT_DONE,
    VENDING_COMPLETE,
    NOT_CONNECTED_DUE_TO_ERROR
}

package at.privatra.sdk.bluetooth;

/**
 * The state of a vending machine session. The order is the one the ordinal switches in
 * GattCallbackHandler rely on: 0 to 2 are the connect steps, 5 to 7 the payment steps.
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

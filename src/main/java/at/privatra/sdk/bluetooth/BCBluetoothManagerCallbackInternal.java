package at.privatra.sdk.bluetooth;

/**
 * The manager's internal callback (nested in BCBluetoothManagerImpl, which stays out of the
 * build); the vending machine being connected implements it.
 */
interface BCBluetoothManagerCallbackInternal {
    void didConnectToVendingMachine(BCVendingMachineImpl vendingMachineImpl, Exception exception);

    void didDisconnectFromVendingMachine(BCVendingMachineImpl vendingMachineImpl, Exception exception);

    void didDropProduct(Exception exception);

    void requestPayment(Exception exception);
}

/*
 * Runnable that tells the app's callback the given machine could not be connected, passing a
 * BluetoothException; without a callback it has no effect.
 */
package at.privatra.sdk.bluetooth;

public final class NotifyConnectFailedAlt implements Runnable {

    public final BluetoothVendingManager manager;
    public final BCVendingMachineImpl machine;

    public NotifyConnectFailedAlt(BluetoothVendingManager manager, BCVendingMachineImpl machine) {
        this.manager = manager;
        this.machine = machine;
    }

    @Override
    public final void run() {
        BluetoothVendingManager m = manager;
        if (m.internalCallback != null) {
            // Built from the connection-failed string resource at run time; the behaviour matches
            // NotifyConnectFailed and NotifyConnectFailedSecond line for line.
            BluetoothException e = new BluetoothException(m.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed));

            m.internalCallback.didConnectToVendingMachine(machine, e);
        }
    }
}

/*
 * Runnable that reports a failed connection for the given machine through
 * didConnectToVendingMachine, and does nothing when no callback is set.
 */
package at.privatra.sdk.bluetooth;

public final class NotifyConnectFailed implements Runnable {

    public final BluetoothVendingManager manager;
    public final BCVendingMachineImpl machine;

    public NotifyConnectFailed(BluetoothVendingManager manager, BCVendingMachineImpl machine) {
        this.manager = manager;
        this.machine = machine;
    }

    @Override
    public final void run() {
        BluetoothVendingManager m = manager;

        if (m.internalCallback != null) {
            // The message comes from the connection-failed string resource and is read from the
            // manager's context when run() executes, not when the task is built.
            BluetoothException e = new BluetoothException(m.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed));

            m.internalCallback.didConnectToVendingMachine(machine, e);
        }
    }
}

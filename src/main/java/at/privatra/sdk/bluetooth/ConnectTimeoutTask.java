/*
 * Timeout handler, posted with a delay, that looks at the first vending machine not in
 * NOT_CONNECTED and fails it if it is still connecting or still waiting for the product. It sets
 * that machine to NOT_CONNECTED_DUE_TO_ERROR, cancels the manager's pending tasks and reports the
 * error through didConnectToVendingMachine or didDropProduct, depending on where the flow stalled.
 */
package at.privatra.sdk.bluetooth;

import app.messages.LogUtil;

public final class ConnectTimeoutTask implements Runnable {

    public final BluetoothVendingManager manager;

    public ConnectTimeoutTask(BluetoothVendingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        BluetoothVendingManager m = manager;

        BCVendingMachineImpl machine = null;
        // take the first vending machine that is not in the NOT_CONNECTED state
        for (BCVendingMachine vendingMachine : m.vendingMachines) {
            BCVendingMachineState s = vendingMachine.getState();
            if (s != BCVendingMachineState.NOT_CONNECTED) {
                machine = (BCVendingMachineImpl) vendingMachine;
                break;
            }
        }
        // No machine in a connecting or active state means there is nothing to time out.
        if (machine == null) {
            // return early
            return;
        }

        // States not listed here, such as APP_PRODUCT_SELECTED or SESSION_STARTED, reach default
        // and are left unchanged with no callback.
        switch (machine.state) {
            case CONNECTED:
            case TRYING_TO_CONNECT:
                LogUtil.logger.e("BCBluetoothManager", new BluetoothException("Could not connect to vending machine: Timeout reached. Probably we did not receive welcome packet from vending machine.").getLocalizedMessage());
                machine.state = BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR;
                m.cancelPendingTasks();
                if (m.internalCallback != null) {
                    m.internalCallback.didConnectToVendingMachine(machine, new BluetoothException(m.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
                }
                break;
            case PAYMENT_DONE:
                // The vending machine did not notify us that the product was dropped.
            case PRODUCT_SELECTED:
                machine.state = BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR;
                m.cancelPendingTasks();
                if (m.internalCallback != null) {
                    m.internalCallback.didDropProduct(new BluetoothException(m.context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure)));
                }
                break;
            default:
                break;
        }
    }
}

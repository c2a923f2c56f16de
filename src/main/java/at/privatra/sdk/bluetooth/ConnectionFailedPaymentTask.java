/*
 * Runnable posted when starting a purchase fails; it reports the connection-failed message through
 * requestPayment, taking the manager from the failed StartPurchaseTask.
 */
package at.privatra.sdk.bluetooth;

public final class ConnectionFailedPaymentTask implements Runnable {

    public final StartPurchaseTask purchase;

    public ConnectionFailedPaymentTask(StartPurchaseTask purchase) {
        this.purchase = purchase;
    }

    @Override
    public final void run() {
        BluetoothVendingManager m = purchase.manager;
        if (m.internalCallback != null) {
            m.internalCallback.requestPayment(new BluetoothException(m.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
        }
    }
}

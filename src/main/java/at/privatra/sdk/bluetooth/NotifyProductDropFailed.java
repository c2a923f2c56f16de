/*
 * Runnable that reports the payment-done-failure message through didDropProduct of the given
 * manager, doing nothing without a callback; it acts like NotifyPaymentFailed but holds the
 * manager directly.
 */
package at.privatra.sdk.bluetooth;

public final class NotifyProductDropFailed implements Runnable {

    public final BluetoothVendingManager manager;

    public NotifyProductDropFailed(BluetoothVendingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        BluetoothVendingManager m = manager;

        if (m.internalCallback != null) {
            m.internalCallback.didDropProduct(new BluetoothException(m.context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure)));
        }
    }
}

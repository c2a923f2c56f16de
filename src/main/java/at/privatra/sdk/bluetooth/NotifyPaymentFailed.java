/*
 * Runnable posted by FinalizePaymentTask.handleError; it reports the failure through
 * didDropProduct with the payment-done-failure message, using the failed task's manager.
 */
package at.privatra.sdk.bluetooth;

public final class NotifyPaymentFailed implements Runnable {

    public final FinalizePaymentTask task;

    public NotifyPaymentFailed(FinalizePaymentTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        BluetoothVendingManager m = task.manager;

        if (m.internalCallback != null) {
            m.internalCallback.didDropProduct(new BluetoothException(m.context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure)));
        }
    }
}

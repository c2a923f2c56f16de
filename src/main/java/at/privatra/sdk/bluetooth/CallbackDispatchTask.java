/*
 * Runnable that passes one stored payload to a manager callback chosen by kind; it does nothing
 * when no callback is set.
 */
package at.privatra.sdk.bluetooth;

public final class CallbackDispatchTask implements Runnable {

    public final int kind;
    public final BluetoothVendingManager manager;
    public final Object payload;

    public CallbackDispatchTask(BluetoothVendingManager m, Object payload, int kind) {
        this.kind = kind;
        this.manager = m;
        this.payload = payload;
    }

    @Override
    public final void run() {
        BluetoothVendingManager m = manager;

        // Kind 0 casts payload to the machine and reports a disconnect with no error; 1 and any
        // other value cast it to the exception handed to requestPayment, so an unknown kind still
        // lands there.
        switch (kind) {
            case 0:
                if (m.internalCallback != null) {
                    m.internalCallback.didDisconnectFromVendingMachine((BCVendingMachineImpl) payload, null);
                }
                break;
            case 1:
            default:
                if (m.internalCallback != null) {
                    m.internalCallback.requestPayment((Exception) payload);
                }
                break;
        }
    }
}

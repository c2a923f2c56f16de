package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Posted after a successful write while part of the payload is still pending: writes the next
 * piece of at most 20 bytes and keeps the rest pending. kind is 0, the one use there is.
 */
public final class WriteRetryRunnable implements Runnable {
    public final GattCallbackHandler handler;
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;
    public final int kind;

    public WriteRetryRunnable(GattCallbackHandler handler, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int kind) {
        this.handler = handler;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.kind = kind;
    }

    @Override
    public final void run() {
        BluetoothHelper session = handler.session;
        byte[] pending = session.pendingData;
        if (pending == null) {
            return;
        }
        byte[] sendData = pending;
        if (pending.length > 20) {
            sendData = new byte[20];
            System.arraycopy(pending, 0, sendData, 0, 20);
            byte[] rest = new byte[pending.length - 20];
            System.arraycopy(pending, 20, rest, 0, rest.length);
            session.pendingData = rest;
        } else {
            session.pendingData = null;
        }
        characteristic.setValue(sendData);
        gatt.writeCharacteristic(characteristic);
    }
}

package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * One BLE device seen during a scan.
 */
public final class DeviceScanResult {
    public BluetoothDevice device;
    /**
     * Signal strength from the first report only, because repeat reports for the same device are
     * ignored.
     */
    public int rssi;
    // whether the device name starts with "bb"
    public boolean prefixBB;
}

/*
 * Receives each Bluetooth LE scan result, writes it to the helper's scan tracer and to the log,
 * then keeps only devices whose lowercased name contains "prisano" or starts with "bf" or "bb". A
 * matching device is added once to the helper's foundDevices list. If the helper has a manager, a
 * VendingMachineLoader is started on the background thread pool for that device alone.
 */
package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import at.privatra.sdk.core.BCBackgroundTask;

import app.messages.LogUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Callback for the Bluetooth LE devices found.
 */
public final class BleScanCallback extends ScanCallback {

    /**
     * The bluetooth helper that collects the found devices.
     */
    public final BluetoothHelper scanner;

    /**
     * Initialize with calling ble scanner.
     *
     * @param scanner the ble scanner
     */
    public BleScanCallback(BluetoothHelper scanner) {
        super();
        this.scanner = scanner;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        BluetoothDevice device = result.getDevice();
        int rssi = result.getRssi();
        String name = device.getName();
        // Locale.US makes the lowercasing independent of the device's default locale, so letters
        // like "I" do not turn into locale-specific characters.
        Locale locale = Locale.US;
        String message = "Found BLE device with name '" + name + "' and rssi '" + rssi + "'";
        scanner.scanTracer.append(message);
        LogUtil.log("BluetoothHelper", message);
        // A device with no name is still traced and logged, with "null" in the message, but it is
        // never added.
        if (name != null) {
            String lowerName = name.toLowerCase(locale);
            // only devices with known name patterns are considered
            if (lowerName.contains("PRISANO".toLowerCase(locale)) || lowerName.startsWith("BF".toLowerCase(locale))
                    || lowerName.startsWith("BB".toLowerCase(locale))) {
                ArrayList<DeviceScanResult> foundDevices = scanner.foundDevices;
                for (DeviceScanResult found : foundDevices) {
                    // Duplicates are found by BluetoothDevice equality over the whole list, so a
                    // device that advertises again returns here before any add or loader start.
                    if (found.device.equals(device)) {
                        // device already known
                        return;
                    }
                }
                // For example, "BB-12" gives true and "Prisano 7" gives false.
                boolean prefixBB = lowerName.startsWith("BB".toLowerCase(Locale.US));
                DeviceScanResult scanResult = new DeviceScanResult();
                scanResult.device = device;
                scanResult.rssi = rssi;
                scanResult.prefixBB = prefixBB;
                foundDevices.add(scanResult);
                BluetoothVendingManager manager = scanner.manager;
                if (manager != null) {
                    // A one-element list limits this loader run to the newly found device.
                    ArrayList<DeviceScanResult> results = new ArrayList<>();
                    results.add(scanResult);
                    new VendingMachineLoader(manager, results, false)
                            .executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        }
    }

}

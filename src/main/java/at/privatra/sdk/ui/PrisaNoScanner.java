/*
 * Holds one shared instance that wraps the Bluetooth SDK's manager to start and stop the vending
 * machine scan, and answers the device checks the screen asks for. init must run before any other
 * instance method, because it stores the activity and fetches the manager that those methods use;
 * before that, both fields are null.
 */
package at.privatra.sdk.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import at.privatra.sdk.bluetooth.BCBluetoothManager;
import dk.oblarel.privatra.util.BCLocationUtil;

/**
 * The vending machine scan of the PrisaNo screen, over the Bluetooth SDK's manager (which the host
 * initialises), plus the device checks the screen makes before it scans.
 */
public class PrisaNoScanner {

    private static PrisaNoScanner instance;

    private Activity activity;
    private BCBluetoothManager bluetoothManager;

    public static PrisaNoScanner getInstance() {
        if (instance == null) {
            instance = new PrisaNoScanner();
        }
        return instance;
    }

    /**
     * Calling init again replaces the stored activity and fetches the manager from
     * BCBluetoothManager.Instance again.
     */
    public void init(Activity activity) {
        this.activity = activity;
        this.bluetoothManager = BCBluetoothManager.Instance.get();
    }

    public void setCallback(BCBluetoothManager.BCBluetoothManagerCallback callback) {
        bluetoothManager.setCallback(callback);
    }

    public boolean isBluetoothSupported() {
        return bluetoothManager.hardwareSupportsBluetooth();
    }

    public boolean isBluetoothEnabled() {
        // Reads the adapter from the system service, not from the SDK manager; a missing service
        // or adapter counts as disabled.
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    public boolean isLocationEnabled() {
        return BCLocationUtil.isLocationServiceEnabled(activity);
    }

    public void startScan() {
        bluetoothManager.startScanForVendingMachines();
    }

    public void stopScan() {
        bluetoothManager.stopScanForVendingMachines();
    }
}

/*
 * Drives a BLE link to a vending machine. setScanning checks runtime permissions and the adapter,
 * starts a scan with BleScanCallback and arms a 10 s timeout that calls stopScan; stopScan then
 * hands the collected foundDevices to a VendingMachineLoader. connectDevice opens GATT with
 * GattCallbackHandler, and sendPayload writes to the ffe1 characteristic of the ffe0 service at
 * most 20 bytes at a time, keeping the rest in pendingData. disconnect either sends the stored
 * start payload or closes GATT and resets the connection fields, while the int state field tracks
 * progress: 1 after a reset, 2 while connecting, 5 for an incompatible device.
 */
package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import at.privatra.sdk.core.BCBackgroundTask;

import app.messages.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

public final class BluetoothHelper {
    /**
     * Chosen on API 31 and above, where scanning and connecting need these two permissions instead
     * of location.
     */
    public static final String[] permissionsAndroid12 = new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"};
    /**
     * Chosen below API 29.
     */
    public static final String[] permissionsCoarse = new String[]{"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Chosen on API 29 and 30, where BLE scanning needs fine location.
     */
    public static final String[] permissionsFine = new String[]{"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.ACCESS_FINE_LOCATION"};
    public final BluetoothAdapter bluetoothAdapter;
    public BluetoothGattCharacteristic characteristic;
    public final BluetoothVendingManager manager;
    public final Context context;
    public final GattCallbackHandler gattCallback;
    public final Handler mainHandler;
    public boolean scanning;
    public final Handler scanTimeoutHandler;
    public BluetoothLeScanner scanner;
    public final BleScanCallback scannerCallback;
    /**
     * Stored by connectDevice; while it is set, disconnect sends it instead of closing the link.
     */
    public byte[] startSendingPayload;
    /**
     * Cleared at each scan start and passed as this same list object to VendingMachineLoader when
     * the scan stops.
     */
    public final ArrayList<DeviceScanResult> foundDevices = new ArrayList<>();
    public BluetoothGatt gatt = null;
    /**
     * Starts at 1, the same value disconnect restores.
     */
    public int state = 1;
    public byte[] lastResponse = null;
    /**
     * Holds the bytes of the current payload not yet written; sendPayload leaves everything after
     * the first 20 bytes here.
     */
    public byte[] pendingData = null;
    public byte[] lastSendPayload = null;
    /**
     * While true, disconnect returns at once without touching the connection.
     */
    public boolean isSending = false;
    public final DebugLogger scanTracer = new DebugLogger("scanDevice");
    public final DebugLogger connectTracer = new DebugLogger("connectDevice");
    public final DebugLogger processTracer = new DebugLogger("processData");

    public BluetoothHelper(Context ctx, BluetoothVendingManager manager) {
        this.context = ctx;
        this.manager = manager;
        // Both Handlers bind to the Looper of the constructing thread, so the constructor must run
        // on a thread that has one, such as the main thread.
        this.scanTimeoutHandler = new Handler();
        this.mainHandler = new Handler();
        this.bluetoothAdapter = ((BluetoothManager) ctx.getSystemService("bluetooth")).getAdapter();
        // May be null while Bluetooth is off; setScanning fetches it again before starting a scan.
        this.scanner = this.bluetoothAdapter.getBluetoothLeScanner();
        this.scannerCallback = new BleScanCallback(this);
        this.gattCallback = new GattCallbackHandler(this);
    }

    /**
     * A null payload keeps any earlier startSendingPayload. Connection events arrive through
     * gattCallback, and autoConnect false asks for a direct connection attempt.
     */
    public final void connectDevice(BluetoothDevice device, byte[] payload) {
        if (payload != null) {
            this.startSendingPayload = payload;
        }
        this.connectTracer.log("connectDevice '" + device.getName() + "'");
        this.state = 2;
        this.gatt = device.connectGatt(this.context, false, this.gattCallback);
        // refresh is reached by reflection, its boolean result is ignored, and any exception is
        // only logged, so connectDevice returns normally either way.
        try {
            // Clear the cached GATT services through the hidden refresh method.
            Method localMethod = this.gatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                ((Boolean) localMethod.invoke(this.gatt, new Object[0])).booleanValue();
            }
        } catch (Exception localException) {
            LogUtil.logger.e("BluetoothHelper", "Refreshing device cache failed: ", localException);
        }
    }

    /**
     * While isSending is set, nothing happens. A stored start payload is sent instead of closing
     * the link. Otherwise GATT is closed and the link fields are reset.
     */
    public final void disconnect() {
        if (this.isSending) {
            return;
        }
        // Example: with a start payload set and isSending false, the first call sets isSending and
        // writes that payload; later calls then stop at the first check while isSending stays
        // true.
        if (this.startSendingPayload != null) {
            this.isSending = true;
            sendPayload(this.startSendingPayload);
            return;
        }
        if (this.gatt != null) {
            LogUtil.log("BluetoothHelper", "Initiating disconnection from currently connected vending machine.");
            this.gatt.disconnect();
            this.gatt = null;
        }
        // The reset runs even when gatt was already null.
        this.state = 1;
        this.characteristic = null;
        this.lastSendPayload = null;
        this.lastResponse = null;
    }

    /**
     * Does nothing without an open gatt. The service and characteristic are looked up again on
     * every call.
     */
    public final void sendPayload(byte[] payload) {
        if (this.gatt == null) {
            return;
        }
        BluetoothGattService gattService = this.gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
        // A missing service or characteristic is reported to the manager before disconnect; state
        // 5 is assigned after disconnect so the reset to 1 inside it does not stay.
        if (gattService == null) {
            this.processTracer.log("onBluetoothDeviceNotCompatible '" + this.gatt.getDevice().getName() + "'");
            this.processTracer.end();
            this.manager.handleConnectionError(this.gatt.getDevice());
            disconnect();
            this.state = 5;
            return;
        }
        BluetoothGattCharacteristic charac = gattService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        if (charac == null) {
            this.processTracer.log("onBluetoothDeviceNotCompatible '" + this.gatt.getDevice().getName() + "'");
            this.processTracer.end();
            this.manager.handleConnectionError(this.gatt.getDevice());
            disconnect();
            this.state = 5;
            return;
        }
        // lastSendPayload keeps the whole payload while pendingData is trimmed below.
        this.lastSendPayload = payload;
        this.pendingData = payload;
        LogUtil.log("BluetoothHelper", "Sending payload to bluetooth device: " + BCBluetoothPayloadUtil.toHexString(payload));
        BluetoothGatt localBluetoothGatt = this.gatt;
        byte[] sendData = this.pendingData;
        // At most 20 bytes are written at once; the remainder stays pending.
        if (this.pendingData != null && this.pendingData.length > 20) {
            sendData = new byte[20];
            System.arraycopy(this.pendingData, 0, sendData, 0, 20);
            byte[] images = new byte[this.pendingData.length - 20];
            System.arraycopy(this.pendingData, 20, images, 0, images.length);
            this.pendingData = images;
        } else {
            this.pendingData = null;
        }
        // Write type 1 is WRITE_TYPE_NO_RESPONSE, so the peripheral sends no acknowledgment for
        // this write.
        charac.setWriteType(1);
        charac.setValue(sendData);
        localBluetoothGatt.writeCharacteristic(charac);
    }

    /**
     * Permissions are checked for a start request, or for a stop while a scan runs; a stop with no
     * scan running goes straight to the adapter check.
     */
    public final void setScanning(boolean start) {
        if ((start || this.scanning)) {
            String[] requiredPermissions;
            if (Build.VERSION.SDK_INT >= 31) {
                requiredPermissions = permissionsAndroid12;
            } else if (Build.VERSION.SDK_INT >= 29) {
                requiredPermissions = permissionsFine;
            } else {
                requiredPermissions = permissionsCoarse;
            }
            final ArrayList<String> missingPermissions = new ArrayList<>();
            for (String permission : requiredPermissions) {
                if (ContextCompat.checkSelfPermission(this.context, permission) == PackageManager.PERMISSION_DENIED) {
                    missingPermissions.add(permission);
                }
            }
            // All missing permissions go to the manager callback as one array, and the method
            // returns without touching the scan.
            if (missingPermissions.size() > 0) {
                if (this.manager != null) {
                    String[] array = missingPermissions.toArray(new String[missingPermissions.size()]);
                    BCBluetoothManager.BCBluetoothManagerCallback managerCallback = this.manager.callback;
                    if (managerCallback != null) {
                        managerCallback.onBluetoothPermissionMissing(array);
                    }
                }
                return;
            }

        }
        // With no adapter or Bluetooth off, the manager is told the connection failed, for start
        // and stop alike.
        if (this.bluetoothAdapter == null || !this.bluetoothAdapter.isEnabled()) {
            LogUtil.log("BluetoothHelper", "Tried to start/stop BLE scan, although BT Adapter is not turned ON.");
            if (this.manager != null) {
                this.manager.notifyConnectionFailed();
            }
            return;
        }
        if (start) {
            if (this.scanner == null) {
                this.scanner = this.bluetoothAdapter.getBluetoothLeScanner();
            }
            // The old timeout is removed and a new one posted before the already-scanning check,
            // so a repeated start extends a running scan: starting at 0 s and again at 6 s stops
            // it at 16 s.
            if (this.scanTimeoutHandler != null) {
                this.scanTimeoutHandler.removeCallbacksAndMessages(null);
            }
            this.scanTimeoutHandler.postDelayed(this::stopScan, 10000L);
            if (this.scanning) {
                LogUtil.log("BluetoothHelper", "Tried to start BLE scan while a scan is already active. New scan request is being ignored.");
                return;
            }
            this.scanTracer.log("scanLeDevice");
            LogUtil.log("BluetoothHelper", "Starting BLE scan.");
            // Earlier results are dropped, and any open GATT link is closed through disconnect
            // before the scan starts.
            this.foundDevices.clear();
            synchronized (this) {
                this.scanning = true;
            }
            if (this.gatt != null) {
                disconnect();
            }
            this.scanner.startScan(this.scannerCallback);
        } else {
            stopScan();
        }
    }

    /**
     * Reached directly through setScanning(false) and from the 10 s timeout; only an enabled
     * adapter with a running scan leads to the loader.
     */
    public final void stopScan() {
        if (this.bluetoothAdapter == null || !this.bluetoothAdapter.isEnabled()) {
            LogUtil.log("BluetoothHelper", "Tried to stop BLE scan, although BT Adapter is not turned ON.");
            if (this.manager != null) {
                this.manager.notifyConnectionFailed();
            }
            return;
        } else if (!this.scanning) {
            LogUtil.log("BluetoothHelper", "Tried to stop BLE scan, although it is not running.");
            return;
        } else {
            LogUtil.log("BluetoothHelper", "Stopping BLE scan. Found " + this.foundDevices.size() + " devices of interest.");
            synchronized (this) {
                this.scanning = false;
            }
            this.scanner.stopScan(this.scannerCallback);
            if (this.manager != null) {
                // The loader runs on the shared pool with finalScan true, so a completed run
                // reports didFinishScanForVendingMachines; without a manager the scan still stops
                // but nothing is loaded.
                new VendingMachineLoader(this.manager, this.foundDevices, true).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
            this.scanTracer.end();
        }

    }
}

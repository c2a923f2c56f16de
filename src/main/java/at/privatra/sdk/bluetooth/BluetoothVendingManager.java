package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import at.privatra.sdk.core.Logger;
import at.privatra.sdk.core.network.BCRestTemplate;

import app.messages.LogUtil;

import java.util.List;

/**
 * Provides support for vending machines.
 * <p>
 * Use this manager to start a Bluetooth LE scan and connect to vending machines.
 */
public final class BluetoothVendingManager implements BCBluetoothManager {

    /**
     * Application context
     */
    public Context context;

    /**
     * {@link BCBluetoothManager.Environment environment}
     */
    public Environment environment;

    /**
     * Flag to know if this class is fully initialized
     */
    public boolean initialized;

    /**
     * Callback for external notifications (app)
     */
    public BCBluetoothManagerCallback callback;

    /**
     * Callback for internal notifications
     */
    public BCBluetoothManagerCallbackInternal internalCallback;

    /**
     * Helper class for bluetooth
     */
    public BluetoothHelper bluetoothHelper;

    /**
     * Timeout handler for connections
     */
    public Handler timeoutHandler;

    /**
     * Handler on which callbacks are posted.
     */
    public Handler mainHandler;

    /**
     * Rest api client
     */
    public VendingMachineRestClient restClient;

    /**
     * List of found {@link BCVendingMachine vending machines}.
     */
    public List<BCVendingMachine> vendingMachines;

    /**
     * Flag to know if we're currently scanning for new vending machines.
     */
    public boolean scanning;

    /**
     * DH key pair
     */
    public DhKeyPair keyPair;

    public byte[] sessionKey;

    /**
     * A probably custom root rest url.
     */
    public String stagingUrl;

    /**
     * Matches by Bluetooth hardware address rather than object identity, so a device handle from a
     * GATT callback finds the scanned entry. Returns null when no listed machine has that address.
     * Every list entry is cast to BCVendingMachineImpl, so the list must hold only that type.
     */
    public final BCVendingMachineImpl findVendingMachine(BluetoothDevice device) {
        for (BCVendingMachine vm : vendingMachines) {
            BCVendingMachineImpl vendingMachineImpl = (BCVendingMachineImpl) vm;
            if (vendingMachineImpl.device.getAddress().compareTo(device.getAddress()) == 0) {
                return vendingMachineImpl;
            }
        }
        return null;
    }

    /**
     * Notify the user that the connection attempt has failed.
     */
    public final void notifyConnectionFailed() {
        // Cleared first so that a following stopScanForVendingMachines does nothing.
        scanning = false;
        if (null != internalCallback) {
            // The failure is reported with a null vending machine, so the internal callback has to
            // accept null.
            internalCallback.didConnectToVendingMachine(null, new
                    BluetoothException(context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
        }
    }

    /**
     * Called in case of error in ble connection attempt.
     *
     * @param device the causing device handle
     */
    public final void handleConnectionError(BluetoothDevice device) {
        BCVendingMachineImpl vendingMachine = findVendingMachine(device);
        if (vendingMachine != null) {
            vendingMachine.state = BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR;
            // Pending timeouts are removed and the bluetoothHelper disconnected before the failure is
            // posted, so no timeout task can fire after the error has been reported.
            cancelPendingTasks();
            // Posted so the callback runs on the main handler's thread instead of the Bluetooth
            // callback thread.
            mainHandler.post(new NotifyConnectFailed(this, vendingMachine));
        }
    }

    /**
     * Called in case of complete disconnect (unintended if vending is not complete yet).
     *
     * @param gatt the causing gatt handle
     */
    public final void handleDisconnected(BluetoothGatt gatt) {
        BCVendingMachineImpl vendingMachine = findVendingMachine(gatt.getDevice());
        if (vendingMachine != null) {
            final String msg = "Disconnected from vending machine '" + vendingMachine.getName() + "'.";
            LogUtil.log("BCBluetoothManager", msg);
            // Must be read before the state is overwritten below. A disconnect after
            // VENDING_COMPLETE is expected and is not reported; any other disconnect is posted as
            // callback task 0.
            final boolean causedByVendingFinished = vendingMachine.state == BCVendingMachineState.VENDING_COMPLETE;
            vendingMachine.state = BCVendingMachineState.NOT_CONNECTED;
            if (!causedByVendingFinished) {
                mainHandler.post(new CallbackDispatchTask(this, vendingMachine, 0));
            }
        }
    }

    /**
     * Initializes this class with the application context and logging level.
     *
     * @param context        your application context
     * @param environment    the environment
     * @param customRootUrl  a custom root api url replacing the staging endpoint, null for default {@link BCBluetoothManager.Environment#getRestRootUrl(Context) environment scheme}
     */
    public final void initialize(Context context, Environment environment, String customRootUrl) {
        // Context, environment and logger are set on the first call only. Later calls keep them
        // but still update stagingUrl and the REST root URL.
        if (!initialized) {
            initialized = true;
            this.context = context;
            this.environment = environment;

            final Logger logger = new Logger();
            logger.setLogLevel(environment.getLogLevel());
            LogUtil.logger = logger;
        }

        this.stagingUrl = customRootUrl;
        // With no REST client yet, nothing is applied here; the client created in
        // startScanForVendingMachines receives stagingUrl instead.
        if (restClient != null) {
            final Context c = this.context;
            final Environment env = this.environment;
            final BCRestTemplate restTemplate = restClient.restTemplate;
            final String restRootUrl = env.getRestRootUrl(c);
            // The custom URL replaces only the staging base endpoint within the environment URL,
            // and only for STAGING with a non-empty value. Otherwise the environment's own root
            // URL is used.
            restTemplate.setRootUrl(env == Environment.STAGING && customRootUrl != null && !customRootUrl.isEmpty()
                    ? restRootUrl.replace(c.getString(R.string.privatra_sdk_bluetooth_base_endpoint_staging), customRootUrl)
                    : restRootUrl);
        }
    }

    /**
     * Cancels pending tasks which try to connect to vending machines.
     */
    public final void cancelPendingTasks() {
        if (null != timeoutHandler) {
            // A null token removes every pending runnable and message on this handler.
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        if (bluetoothHelper != null) {
            bluetoothHelper.disconnect();
        }
    }

    @Override
    public final boolean hardwareSupportsBluetooth() {
        // Returns false before initialize, because context is still null;
        // startScanForVendingMachines then reports a failure instead of touching a null context.
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public final void setCallback(BCBluetoothManagerCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void startScanForVendingMachines() {
        if (!hardwareSupportsBluetooth()) {
            notifyConnectionFailed();
        } else {
            // Created lazily with the context and environment from initialize, so initialize has
            // to run first.
            if (bluetoothHelper == null) {
                bluetoothHelper = new BluetoothHelper(context, this);
            }
            if (restClient == null) {
                restClient = new VendingMachineRestClient(context, environment, stagingUrl);
            }

            // Stale connection attempts and previously found machines are cleared, so a new scan
            // starts empty.
            cancelPendingTasks();

            scanning = true;
            vendingMachines.clear();
            bluetoothHelper.setScanning(true);
        }
    }

    @Override
    public final void stopScanForVendingMachines() {
        if (scanning) {
            scanning = false;
            // Created here as well, so setScanning(false) never runs on a null bluetoothHelper.
            if (bluetoothHelper == null) {
                bluetoothHelper = new BluetoothHelper(context, this);
            }
            if (restClient == null) {
                restClient = new VendingMachineRestClient(context, environment, stagingUrl);
            }
            bluetoothHelper.setScanning(false);
        }
    }

}

package at.privatra.sdk.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages all communication with vending machines.
 */
public interface BCBluetoothManager
{
    /**
     * The environment used for all communication with vending machines.
     */
    enum Environment
    {
        /**
         * For use with production vending machines.
         */
        PRODUCTION,

        /**
         * For use with sandbox vending machines.
         * This will incorporate the sandbox URL so that requests will get through to sandbox payment
         * systems.
         */
        SANDBOX,

        /**
         * This should only be used for internal testing.
         * It will incorporate the staging URL which
         * points to a test-system.
         */
        STAGING;

        /**
         * Sandbox and staging log at Log.DEBUG. Production, and any unexpected value, return 9
         * rather than a Log constant.
         */
        public int getLogLevel()
        {
            switch (this) {
                case SANDBOX:
                case STAGING:
                    return Log.DEBUG;
                case PRODUCTION:
                default:
                    return 9;
            }
        }

        /**
         * Each environment maps to its own string resource for the REST root. Any unmatched value
         * falls back to the production URL.
         */
        public String getRestRootUrl(Context context)
        {
            switch (this) {
                case SANDBOX:
                    return context.getString(R.string.privatra_sdk_bluetooth_rest_root_url_sandbox);
                case STAGING:
                    return context.getString(R.string.privatra_sdk_bluetooth_rest_root_url_staging);
                case PRODUCTION:
                default:
                    return context.getString(R.string.privatra_sdk_bluetooth_rest_root_url_production);
            }
        }
    }

    /**
     * The callback interface for the BCBluetoothManager.
     *
     * This is implemented by classes in the app which should be notified
     * about scan results.
     */
    interface BCBluetoothManagerCallback
    {
        /**
         * Called, when the scan for vending machines has finished.
         *
         * @param vendingMachines A list containing the found vending machines
         * @param exception If any exception was thrown while scanning
         */
        void didFinishScanForVendingMachines(@Nullable List<BCVendingMachine> vendingMachines,
                                             @Nullable Exception exception);

        /**
         * Called when Bluetooth permissions are missing.
         * This method should be implemented to tell the user, that he must enable
         * the permissions.
         * The implementation gets the names of the needed permissions and can request the user
         * to allow them.
         *
         * Use `ActivityCompat.requestPermissions` or if you don't support versions
         * below Marshmallow: `Activity.requestPermissions`
         * to grant the permission to the app
         *
         * @param permissionNames An array with the needed permission names
         */
        void onBluetoothPermissionMissing(@NonNull String[] permissionNames);

        /**
         * Called for each vending machine found while scanning.
         *
         * @param vendingMachine The found vending machine
         */
        void didFindVendingMachine(@NonNull BCVendingMachine vendingMachine);
    }

    /**
     * Use this class to create and get access to the one instance of the BCBluetoothManager.
     */
    class Instance
    {
        /**
         * The one shared instance. It is created lazily by getInstance() and stays null until the
         * first call.
         */
        public static BluetoothVendingManager instance = null;

        /**
         * Get the instance of the BCBluetoothManager. Must be initialized first.
         *
         * @return The instance of the BCBluetoothManager
         */
        @NonNull
        public static BCBluetoothManager get()
        {
            // getInstance() builds the object without initializing it, so this is where a missing
            // init() call surfaces as a RuntimeException.
            BluetoothVendingManager bcBluetoothManager = getInstance();
            if (!bcBluetoothManager.initialized) {
                throw new RuntimeException(
                        "BCBluetoothManager is not initialized! Call build(Context, Environment) first.");
            } else {
                return bcBluetoothManager;
            }
        }

        /**
         * Get the instance of the BCBluetoothManager - may not be initialized yet.
         *
         * @return The instance of the BCBluetoothManager
         */
        public static BluetoothVendingManager getInstance() {
            // There is no locking here. Two threads calling this for the first time at once could
            // each build their own instance.
            if (instance == null) {
                BluetoothVendingManager bcBluetoothManager = new BluetoothVendingManager();
                // new Handler() binds to the calling thread's Looper. The first call must
                // therefore run on a thread that has one, usually the main thread, and both
                // handlers then post to that thread.
                bcBluetoothManager.mainHandler = new Handler();
                bcBluetoothManager.timeoutHandler = new Handler();
                // The list starts empty rather than null, so loops over vendingMachines work
                // before any scan.
                bcBluetoothManager.vendingMachines = new CopyOnWriteArrayList<>();
                instance = bcBluetoothManager;
            }
            return instance;
        }

        /**
         * Initialize the BCBluetoothManager with the environment.
         *
         * @param applicationContext Application context.
         * @param environment The execution environment to use. Production, Staging or Sandbox.
         * @return The initialized BCBluetoothManager
         */
        @NonNull
        public static BCBluetoothManager init(@NonNull Context applicationContext,
                                              @NonNull Environment environment)
        {
            // Every init() call reuses the same shared instance. The two-argument form passes a
            // null staging URL.
            BluetoothVendingManager bm = Instance.getInstance();
            bm.initialize(applicationContext, environment, null);
            return bm;
        }

        /**
         * Initialize the BCBluetoothManager with the environment.
         *
         * @param applicationContext Application context.
         * @param environment The execution environment to use. Production, Staging or Sandbox.
         * @param stagingUrl The staging base url
         * @return The initialized BCBluetoothManager
         */
        @NonNull
        public static BCBluetoothManager init(@NonNull Context applicationContext,
                                              @NonNull Environment environment,
                                              @Nullable String stagingUrl)
        {
            BluetoothVendingManager bm = Instance.getInstance();
            bm.initialize(applicationContext, environment, stagingUrl);
            return bm;
        }

    }

    /**
     * Set the callback of the BCBluetoothManager.
     *
     * Implementing-classes of the BCBluetoothManagerCallback should always
     * unregister themselves again after use. This method allows to set {@code null},
     * to un-register a callback.
     *
     * @param callback The callback to set.
     */
    void setCallback(@Nullable BCBluetoothManagerCallback callback);

    /**
     * Get if the hardware of the devices supports Bluetooth.
     *
     * @return  {@code true} - hardware supports Bluetooth.
     */
    boolean hardwareSupportsBluetooth();

    /**
     * Scan for vending machines.
     *
     * When scanning has finished, the callback.{@link BCBluetoothManagerCallback#didFinishScanForVendingMachines} will be called.
     */
    void startScanForVendingMachines();

    /**
     * Stop scanning for vending machines.
     */
    void stopScanForVendingMachines();
}

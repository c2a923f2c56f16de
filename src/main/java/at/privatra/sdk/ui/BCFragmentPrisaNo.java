/*
 * Everything starts only when the token handler reports an unlocked wallet. Then the shared
 * PrisaNoScanner is set up, and Bluetooth support, Bluetooth on and location on are checked in
 * that order before scanning. If a check fails, an alert offers the settings page, and both
 * choices close the fragment. Scan results are merged into the adapter, with duplicates removed by
 * name. When targetSsid is set, a matching machine is instead selected at once. After selection,
 * the machine connects and its products show in a three-column grid, or the user is asked to
 * choose on the machine. Later results from the machine are passed to the host only while the
 * activity is active.
 */
package at.privatra.sdk.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.privatra.sdk.bluetooth.BCBluetoothManager;
import at.privatra.sdk.bluetooth.BCVendingMachine;
import at.privatra.sdk.bluetooth.BCVendingMachineProduct;

import java.util.List;

/**
 * Drives a vending purchase over Bluetooth. It scans for machines, or for the one whose SSID
 * matches targetSsid, then connects with connectKey and shows the products. Payment and drop
 * results go to the host through BCFragmentPrisaNoCallback.
 */
public class BCFragmentPrisaNo extends BCPermissionFragment implements BCBluetoothManager.BCBluetoothManagerCallback, BCVendingMachine.BCVendingMachineConnectionCallback, BCVendingMachine.BCVendingMachineProductCallback, PrisaNoRecyclerAdapter.PrisaNoAdapterSelectionListener {
    public static final String BLUCODE_UI_SDK_FRAGMENT_PRISANO_TAG = "bcfragmentbluebutag";
    /**
     * Set once a machine is chosen. didFinishScanForVendingMachines reads it so that it neither
     * refills nor shows the machine list after a connection has started.
     */
    private boolean vendingSelected = false;
    private String targetSsid;
    private String connectKey;

    /**
     * Shared scanner instance. checkBluetoothState and onSelectedVendingMachine use it without a
     * null check, so they rely on initBluetooth having run.
     */
    private PrisaNoScanner bluetoothManager;

    private RecyclerView recyclerView;
    private PrisaNoRecyclerAdapter adapter = null;
    private BCFragmentPrisaNoCallback callback;
    private TextView headerText;
    private ProgressBar progressBar;

    public interface BCFragmentPrisaNoCallback {
        void hidePrisaNoFragment();

        void showPaymentSuccess(String header, int amount, String currencySymbol, String merchant, boolean isCanceled);

        void showPaymentInfo(String message, boolean sucessIcon);

        void showPaymentError(String header, String message, String details, boolean lastAttempt);

        void showPayment(int amount, int[] amountTip, String currencySymbol, String merchant);

        void setVendingMachine(BCVendingMachine vendingMachine);

        void setPaymentDone();

        void setPaymentCanceledInfo(int amount, String productName);

        void deactivateMenuButtons();
    }

    /**
     * The key and SSID live only in fields. A null targetSsid selects discovery mode, a non-null
     * one selects direct-connect mode.
     */
    public static BCFragmentPrisaNo newInstance(String connectKey, String targetSsid, BCFragmentPrisaNoCallback callback) {
        BCFragmentPrisaNo fragment = new BCFragmentPrisaNo();
        fragment.connectKey = connectKey;
        fragment.targetSsid = targetSsid;
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                      final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.privatra_sdk_ui_fragment_prisano,
                container, false);
        recyclerView = view.findViewById(R.id.fragment_prisano_recyclerview);
        recyclerView.setHasFixedSize(true);
        // One column for the machine list. didConnect switches to three columns for products.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        adapter = new PrisaNoRecyclerAdapter(this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.fragment_prisano_progress);
        headerText = (TextView)view.findViewById(R.id.fragment_prisano_list_header);
        if (targetSsid == null) { // title for discovery
            headerText.setText(R.string.privatra_sdk_ui_prisano_select_vending_machine);
        } else { // title for connect
            headerText.setText(String.format(getString(R.string.privatra_sdk_ui_prisano_connect_to_vending_machine), targetSsid));
        }
        if(BCUtilTokenHandler.getInstance().isUnlocked()) { // Wallet is unlocked?
            initBluetooth();
            checkBluetoothState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // the scanner is only set up when the wallet was unlocked
        if (bluetoothManager != null) {
            bluetoothManager.stopScan();
        }
    }

    private void initBluetooth() {
        // setCallback(this) routes scan results and permission requests from the shared scanner to
        // this fragment.
        bluetoothManager = PrisaNoScanner.getInstance();
        bluetoothManager.init(getActivity());
        bluetoothManager.setCallback(this);
    }

    /**
     * Also runs again after the permission grant in onBluetoothPermissionMissing, so the checks
     * start over once access is granted.
     */
    private void checkBluetoothState() {
        // check whether bluetooth aka BLE is supported on the device
        if (bluetoothManager.isBluetoothSupported()) {
            // must enable bluetooth
            if (bluetoothManager.isBluetoothEnabled()) {
                // must enable location services
                if (bluetoothManager.isLocationEnabled()) {
                    // Ok, we can start scanning
                    bluetoothManager.startScan();
                    // Scanning has started, so the list is shown and fills in as
                    // didFindVendingMachine adds machines.
                    setLoading(false);
                } else {
                    showLocationSettingsAlert();
                }
            } else {
                showBluetoothSettingsAlert();
            }
        } else {
            // The last argument, true, marks this error as the last attempt, because without
            // Bluetooth support no retry is possible.
            callback.showPaymentError(getString(R.string.privatra_sdk_ui_error_not_supported),
                    getString(R.string.privatra_sdk_ui_prisano_no_bluetooth), "", true);
        }
    }

    private void showBluetoothSettingsAlert() {
        // Both buttons close the fragment. The positive one first opens the system Bluetooth
        // settings, so the user has to start this screen again after enabling it.
        final DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent settingsIntent = new Intent();
                settingsIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(settingsIntent);
                callback.hidePrisaNoFragment();
            }
        };

        final DialogInterface.OnClickListener cancelOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.hidePrisaNoFragment();
            }
        };

        showAlert(
                -1,
                getString(R.string.privatra_sdk_ui_prisano_activate_bluetooth_hdr),
                getString(R.string.privatra_sdk_ui_prisano_activate_bluetooth_msg),
                getString(R.string.privatra_sdk_ui_prisano_open_settings),
                positiveOnClickListener,
                getString(R.string.privatra_sdk_ui_payment_value_header_cancel),
                cancelOnClickListener);
    }

    /**
     * Same pattern as the Bluetooth alert, but the positive button opens the location source
     * settings.
     */
    private void showLocationSettingsAlert() {
        final DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent settingsIntent = new Intent();
                settingsIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(settingsIntent);
                callback.hidePrisaNoFragment();
            }
        };

        final DialogInterface.OnClickListener cancelOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.hidePrisaNoFragment();
            }
        };

        showAlert(
                -1,
                getString(R.string.privatra_sdk_ui_prisano_activate_location_services_hdr),
                getString(R.string.privatra_sdk_ui_prisano_activate_location_services_msg),
                getString(R.string.privatra_sdk_ui_prisano_open_settings),
                positiveOnClickListener,
                getString(R.string.privatra_sdk_ui_payment_value_header_cancel),
                cancelOnClickListener);
    }

    /**
     * Called by the scanner when it lacks permissions. A grant reruns the state checks, a denial
     * closes the fragment. The app name is put into the follow-up message's format string.
     */
    @Override
    public void onBluetoothPermissionMissing(String[] permissions) {
        final String appName = getApplicationName(getContext());
        PermissionManager.getInstance().requestPermissions(this, permissions,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        checkBluetoothState();
                    }

                    @Override
                    public void onDenied() {
                        callback.hidePrisaNoFragment();
                    }

                }, getString(R.string.privatra_sdk_ui_permission_request_coarse_location_title),
                getString(R.string.privatra_sdk_ui_permission_request_coarse_location_message),
                getString(R.string.privatra_sdk_ui_permission_activate_location_title),
                String.format(getString(R.string.privatra_sdk_ui_permission_activate_location_message), appName));
    }

    @Override
    public void didFindVendingMachine(BCVendingMachine vendingMachine) {
        // vending machines can be discovered more than once, by using their name we can filter duplicates
        final List<BCVendingMachine> discoveredVendingMachines = adapter.getVendingMachines();
        // compareTo returning 0 means the names are equal. The match is case-sensitive, so "Box1"
        // and "box1" count as two machines.
        boolean hasMachine = false;
        for (BCVendingMachine discMachine: discoveredVendingMachines) {
            if(vendingMachine.getName().compareTo(discMachine.getName()) == 0) {
                hasMachine = true;
                break;
            }
        }
        if(!hasMachine) {
            // if there is a targetSsid set, we search for one specific Ssid
            if(targetSsid != null) {
                // The SSID match ignores case. A hit connects at once through
                // onSelectedVendingMachine. Machines that do not match are neither listed nor
                // selected.
                if (targetSsid.equalsIgnoreCase(vendingMachine.getSSID())) {
                    onSelectedVendingMachine(vendingMachine);
                }
            } else { // no targetSsid set, just add every machine to the list
                adapter.getVendingMachines().add(vendingMachine);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void didFinishScanForVendingMachines(List<BCVendingMachine> vendingMachines, Exception error) {
        // we do not care about a targetSsid, so the scanning can end
        if (targetSsid == null) {
            adapter.getVendingMachines().clear();
            // user did not select a vending machine so list can be refreshed.
            if (vendingMachines != null && !vendingSelected) {
                adapter.getVendingMachines().addAll(vendingMachines);
            }
            adapter.notifyDataSetChanged();
            if(!vendingSelected) {
                showVendingList();
            }
            // Display message in case no vending machines are found.
            if(vendingMachines == null || vendingMachines.size() == 0) {
                // The no-machines header is shown whenever the final list is null or empty, even
                // if the list view itself stays hidden.
                headerText.setText(R.string.privatra_sdk_ui_prisano_error_no_vending_machines_found);
            }
        } else {
            // we searhc'd for a specific ssid, because we end up here, we could not find it
            if (!vendingSelected) {
                showVendingList();
                headerText.setText(R.string.privatra_sdk_ui_prisano_error_no_vending_machines_found);
            }
        }
    }

    @Override
    public void onSelectedProduct(BCVendingMachineProduct selectedProduct) {
        setLoading(true);
        adapter.getVendingMachine().didSelectProduct(selectedProduct);
    }

    @Override
    public void onSelectedVendingMachine(BCVendingMachine vendingMachine) {
        // The flag is set before stopScan, so a finish-scan callback caused by stopping does not
        // rebuild the list.
        vendingSelected = true;
        setLoading(true);
        bluetoothManager.stopScan();
        headerText.setText(String.format(getString(R.string.privatra_sdk_ui_prisano_connect_to_vending_machine), vendingMachine.getName()));
        callback.deactivateMenuButtons();
        // Registers for connection results before connect is called, so didConnect or
        // didDisconnect can be delivered to this fragment.
        vendingMachine.setConnectionCallback(this);
        vendingMachine.connect(connectKey);
    }

    /**
     * Used when the machine gave no product list. The product callback is still registered, and
     * the host shows an info message instead of the grid.
     */
    private void promptProductSelection(BCVendingMachine vendingMachine) {
        // product list not found, try to init the payment with the vending machine
        vendingMachine.setProductCallback(this);
        callback.showPaymentInfo(getString(R.string.privatra_sdk_ui_prisano_select_product), true);
    }

    private void setLoading(boolean show) {
        // The progress bar is made visible whatever show is. Only the list's visibility follows
        // the flag: hidden when true, visible when false.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void showVendingList() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    // necessary BCVendingMachineConnectionCallback implementations!
    @Override
    public void didConnect(BCVendingMachine vendingMachine, Exception error) {
        showVendingList();
        if(error != null || !isActivityActive()) {
            if(isActivityActive()) {
                callback.showPaymentError(getString(R.string.privatra_sdk_ui_prisano_payment_error),
                        "",
                        error != null ? error.getMessage() : "",
                        false);
            }
            return;
        }
        // The host receives the connected machine before the products are shown.
        callback.setVendingMachine(vendingMachine);
        // after we connected we get the product list from a vending machine, this can be null!
        if (vendingMachine.getProducts() != null &&
                vendingMachine.getProducts().size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            // Switches the same adapter to a three-column product grid. adapter.setVendingMachine
            // makes the adapter show this machine's products.
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            headerText.setText(R.string.privatra_sdk_ui_prisano_select_product);
            adapter.setVendingMachine(vendingMachine);
            vendingMachine.setProductCallback(this);
            adapter.notifyDataSetChanged();
        } else {
            promptProductSelection(vendingMachine);
        }
    }

    @Override
    public void didDisconnect(BCVendingMachine vendingMachine, Exception error) {
        showVendingList();
        // A disconnect without an error is silent. With an error the user sees the
        // connection-failed message and the error text.
        if(error != null && isActivityActive()) {
            callback.showPaymentError(getString(R.string.privatra_sdk_ui_prisano_payment_error),
                    getString(R.string.privatra_sdk_ui_prisano_error_connection_failed),
                    error != null?error.getMessage():"",
                    false);
        }
    }

    // necessary BCVendingMachineProductCallback implementations!
    @Override
    public void requestPayment(BCVendingMachine vendingMachine, Exception error) {
        if(!isActivityActive()) {
            return;
        }
        if(error == null) {
            callback.setPaymentCanceledInfo(vendingMachine.getAmount(), vendingMachine.getMerchant());
            callback.showPayment(vendingMachine.getAmount(),
                    null,
                    getString(R.string.privatra_sdk_ui_payment_euro),
                    vendingMachine.getMerchant());
        } else {
            callback.showPaymentError(null,
                    getString(R.string.privatra_sdk_ui_prisano_error_message),
                    error != null?error.getMessage():"",
                    false);
            callback.setPaymentDone();
        }
    }

    @Override
    public void didDropProduct(BCVendingMachine vendingMachine, Exception error) {
        if(!isActivityActive()) {
            return;
        }
        if(error == null) {
            callback.showPaymentSuccess(getString(R.string.privatra_sdk_ui_prisano_payment_success),
                    vendingMachine.getAmount(),
                    getString(R.string.privatra_sdk_ui_payment_euro),
                    vendingMachine.getMerchant(),
                    false);
        } else {
            callback.showPaymentError(null,
                    getString(R.string.privatra_sdk_ui_prisano_error_message),
                    error != null?error.getMessage():"",
                    false);
        }
        callback.setPaymentDone();
    }
}

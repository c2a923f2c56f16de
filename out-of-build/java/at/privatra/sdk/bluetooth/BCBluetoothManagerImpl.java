/*
 * Drives discovery, connection and purchase with vending machines over Bluetooth LE, with a REST
 * backend for machines that are not in offline mode. A scan fills the shared vendingMachines list
 * through background REST lookups. Connecting then hands control to transport events (onConnected,
 * onServicesDiscovered, onPayloadReceived), which move the selected machine through
 * BCVendingMachineState. Online machines relay each Bluetooth message to REST and send the
 * server's answer back, while offline machines negotiate a session key and exchange encrypted
 * frames directly. The list, the state of the first non-NOT_CONNECTED machine, a single pending
 * timeout and the crypto session are shared by all paths, and initialize must run before scanning
 * because the components are built from its context and environment.
 */
package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as the BluetoothEvents listener of the transport it creates, since it passes itself to the
 * BluetoothTransport constructor. It reports to two listeners: the public callback gets scan
 * results and permission requests, and the internal callback gets connect, payment and drop
 * outcomes.
 */
final class BCBluetoothManagerImpl implements BCBluetoothManager, BluetoothEvents {

    /**
     * Each method gets a null exception on success and a non-null one on failure.
     * didConnectToVendingMachine can also get a null machine, as onScanFailed does.
     */
    protected interface BCBluetoothManagerCallbackInternal {
        void didConnectToVendingMachine(BCVendingMachineImpl vendingMachineImpl, Exception exception);

        void didDisconnectFromVendingMachine(BCVendingMachineImpl vendingMachineImpl, Exception exception);

        void didDropProduct(Exception exception);

        void requestPayment(Exception exception);
    }

    /**
     * The instance does nothing useful until initialize has stored a context and environment.
     */
    protected BCBluetoothManagerImpl() {
    }

    // reference to Context
    private Context context;

    // environment
    private Environment environment;

    // client ID passed to the REST API
    private String clientId;

    // flag to check, if instance is initialized
    private boolean initialized;

    // callback to activity
    private BCBluetoothManagerCallback callback;

    // internal callback
    private BCBluetoothManagerCallbackInternal internalCallback;

    // vending machines
    private List<BCVendingMachine> vendingMachines = new CopyOnWriteArrayList<>();

    // flag if currently scanning
    private boolean scanning;

    // rest API communication
    private RestApi restApi;

    // bluetooth communication
    private BluetoothTransport bleTransport;

    // handler executing on main thread
    private Handler mainHandler = new Handler();

    // handler for timeout
    private Handler timeoutHandler = new Handler();
    /**
     * A new session is created for each offline connection in onServicesDiscovered and is read
     * when the crypto response arrives in onPayloadReceived, so only one offline handshake can be
     * in progress at a time.
     */
    private CryptoSession cryptoSession;
    /**
     * Derived from the handshake's master secret. It encrypts the barcode frame and decrypts every
     * later offline frame, and it stays set until the next handshake replaces it.
     */
    private byte[] sessionKey;

    // initialization
    protected final void initialize(Context context, Environment environment) {
        // Passing null also clears any client ID set by an earlier call, because the
        // three-argument overload assigns clientId on every call.
        initialize(context, environment, null);
    }

    // initialization
    protected final void initialize(Context context, Environment environment, String clientId) {
        // have context not initialized before
        if (!initialized) {
            // Context, environment and logger are fixed by the first call only. Later calls change
            // just the client ID, and the REST client is reconfigured with the stored context and
            // environment, not the new arguments.
            initialized = true;
            this.context = context;
            this.environment = environment;

            // apply the environment's log level to the SDK logging
            Logger logger = new Logger();
            logger.setLogLevel(environment.getLogLevel());
            BluetoothLog.setLogger(logger);
        }
        // set client ID on every call
        this.clientId = clientId;
        // restApi exists only once ensureComponents has run. Before that, the client ID is picked
        // up when ensureComponents constructs it.
        if (restApi != null) {
            restApi.configure(this.context, this.environment, clientId);
        }
    }

    /*
        initialized getter
     */
    protected final boolean isInitialized() {
        return initialized;
    }

    /*
        initialize all components belonging to the SDK
     */
    private void ensureComponents() {
        // Both components are built lazily on the first scan, from the values stored by
        // initialize. The transport receives this instance as its event listener.
        if (bleTransport == null) {
            bleTransport = new BluetoothTransport(context, this);
        }
        if (restApi == null) {
            restApi = new RestApi(context, environment, clientId);
        }
    }

    @Override
    public final void setCallback(final BCBluetoothManagerCallback callback) {
        this.callback = callback;
    }

    @Override
    public final boolean hardwareSupportsBluetooth() {
        // Returns false before initialize, because context is still null, so a scan then ends in
        // onScanFailed.
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public final void startScanForVendingMachines() {
        // Without BLE support, no components are created and the failure goes to the internal
        // callback as a connection error with no machine.
        if (!hardwareSupportsBluetooth()) {
            onScanFailed();
            return;
        }
        ensureComponents();
        // Any earlier connection and pending timeout are dropped before the list is emptied. Later
        // events for devices from the old list find no entry in findVendingMachine and are
        // ignored.
        resetConnection();
        scanning = true;
        vendingMachines.clear();
        bleTransport.setScanning(true);
    }

    @Override
    public final void stopScanForVendingMachines() {
        // Acts only while the flag is set, so repeated calls do nothing.
        if (scanning) {
            scanning = false;
            ensureComponents();
            bleTransport.setScanning(false);
        }
    }

    // set internal callback
    protected final void setInternalCallback(BCBluetoothManagerCallbackInternal callback) {
        this.internalCallback = callback;
    }

    // connect to vending machine
    protected final void connectToVendingMachine(BCVendingMachineImpl vendingMachineImpl) {
        // Relies on bleTransport already existing, which holds once a scan has started, the only
        // way machines enter the list.
        BluetoothLog.info("BCBluetoothManager", String.format("Initiating connection attempt to '%s'.", vendingMachineImpl.getName()));
        if (scanning) {
            stopScanForVendingMachines();
        }

        vendingMachineImpl.setState(BCVendingMachineState.TRYING_TO_CONNECT);
        // 20000 ms is 20 s. If the machine is still TRYING_TO_CONNECT or CONNECTED when it fires,
        // the timeout marks it failed and reports a connection error. For online machines the
        // timer is cancelled only after a successful startSession.
        scheduleTimeout(20000L);
        bleTransport.connect(vendingMachineImpl.getDevice(), vendingMachineImpl.getServiceUuid());
    }

    // reset connection
    protected final void resetConnection() {
        // The timeout is cancelled first so it cannot fire against a machine that has already been
        // disconnected. Machine state is left to the caller.
        cancelTimeout();
        if (bleTransport != null) {
            bleTransport.disconnect();
        }
    }

    // start purchase with vending machine
    protected final void startPurchase(final BCVendingMachineProduct product) {
        // Resolved before the task starts. The product travels as the task parameter and arrives
        // as params[0]. Tasks run on AsyncTask.THREAD_POOL_EXECUTOR, so they may overlap other
        // background work in this class.
        final BCVendingMachineImpl vendingMachine = findActiveVendingMachine();
        new BCBackgroundTask() {

            @Override
            protected final Object handleBackground(final Object[] params) throws Exception {
                return purchaseInBackground(params);
            }

            @Override
            protected final void handleResult(final Object result) {
                notifyRequestPayment();
            }

            private Void purchaseInBackground(final Object... params) throws Exception {
                final BCVendingMachineProduct selectedProduct = (BCVendingMachineProduct) params[0];

                // checkResponse throws on a null or non-ok response, which sends control to
                // handleError instead of the state change below.
                final ProductResponse response = restApi
                        .selectProduct(vendingMachine.getMachineId(), selectedProduct.getUniqueId());
                checkResponse(response);

                // This state marks a purchase started from the app. finalizePayment then chooses
                // payAppProduct, and the timeout ignores this state.
                vendingMachine.setState(BCVendingMachineState.APP_PRODUCT_SELECTED);

                vendingMachine.setTransactionId(response.getTransactionId());
                vendingMachine.setProductName(response.getProductName());
                vendingMachine.setProductId(response.getProductId());
                vendingMachine.setAmount(response.getAmount());
                vendingMachine.setCurrency(response.getCurrency());

                // Falls back to a default currency resource when the server sends none.
                if (TextUtils.isEmpty(vendingMachine.getCurrency())) {
                    vendingMachine.setCurrency(context.getString(R.string.privatra_sdk_bluetooth_currency_default));
                }
                // The amount is kept in hundredths. If the server sends zero or less, it is
                // rebuilt from the product: amount 2 with decimal 50 gives 2*100+50 = 250.
                if (vendingMachine.getAmount() <= 0) {
                    final int euro = selectedProduct.getAmount();
                    final int cent = selectedProduct.getAmountDecimal();
                    vendingMachine.setAmount((euro * 100) + cent);
                }
                return null;
            }

            @Override
            protected final void handleError(final Exception e) {
                // Any failure, including a REST error, marks the machine failed, disconnects it
                // and reports a generic connection-failed exception through requestPayment on the
                // main handler.
                BluetoothLog.error("BCBluetoothManager", "Start purchase products failed.");
                vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);

                resetConnection();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (internalCallback != null) {
                            internalCallback.requestPayment(
                                    new VendingMachineException(context
                                            .getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
                        }
                    }
                });
            }

            // A null exception tells the app to collect payment and then call finalizePayment with
            // the payment ID and token.
            private void notifyRequestPayment() {
                if (internalCallback != null) {
                    internalCallback.requestPayment(null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, product);
    }

    // finalize payment token
    protected final void finalizePayment(final String paymentId, final String paymentToken) {
        // The active machine's state chooses the REST endpoint and the Bluetooth payload that
        // follows.
        final BCVendingMachineImpl vendingMachine = findActiveVendingMachine();
        new BCBackgroundTask() {

            @Override
            protected final Object handleBackground(final Object[] params) throws Exception {
                return finalizeInBackground();
            }

            @Override
            protected final void handleResult(final Object result) {
                // no ops
            }

            private Void finalizeInBackground() throws Exception {
                PaymentResponse response = null;
                // PRODUCT_SELECTED is set when the product was chosen on the machine itself, in
                // onPayloadReceived. Every other state, including APP_PRODUCT_SELECTED, goes to
                // payAppProduct.
                if (vendingMachine.getState() == BCVendingMachineState.PRODUCT_SELECTED) {
                    response = restApi.payProduct(vendingMachine.getMachineId(), paymentId, paymentToken);
                } else {
                    response = restApi.payAppProduct(vendingMachine.getMachineId(), paymentId, paymentToken);
                }
                checkResponse(response);

                // 60000 ms is 60 s. If the machine is still PAYMENT_DONE when it fires, the
                // timeout reports a failed drop. endSession cancels the timer once the machine
                // answers.
                scheduleTimeout(60000L);
                vendingMachine.setState(BCVendingMachineState.PAYMENT_DONE);
                vendingMachine.setTransactionId(response.getTransactionId());
                // The same Base64 payload is decoded twice, once to store on the machine and once
                // to send. The machine's reply arrives in onPayloadReceived while the state is
                // PAYMENT_DONE, which leads to endSession.
                vendingMachine.setPayload(Base64.decode(response.getPayload(), Base64.DEFAULT));

                bleTransport.send(Base64.decode(response.getPayload(), Base64.DEFAULT));
                return null;
            }

            @Override
            protected final void handleError(final Exception e) {
                // A failure here is reported as a failed drop, not a connection error, because the
                // purchase had already started.
                BluetoothLog.error("BCBluetoothManager", "Could not finalize payment.");
                vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                resetConnection();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (internalCallback != null) {
                            internalCallback.didDropProduct(
                                    new VendingMachineException(context
                                            .getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure)));
                        }
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // find vending machine by bluetooth device
    private BCVendingMachineImpl findVendingMachine(final BluetoothDevice device) {
        // Devices are matched by address string. The first match wins, and null means the device
        // is not in the current list, for example after a new scan emptied it.
        for (BCVendingMachine m : vendingMachines) {
            final BCVendingMachineImpl machine = (BCVendingMachineImpl) m;
            if (machine.getDevice().getAddress().compareTo(device.getAddress()) == 0) {
                return machine;
            }
        }
        return null;
    }

    // find active vending machine i.e. any machine not in state NOT_CONNECTED
    private BCVendingMachineImpl findActiveVendingMachine() {
        // Any state other than NOT_CONNECTED counts, including NOT_CONNECTED_DUE_TO_ERROR and
        // VENDING_COMPLETE, and the first match in list order is returned. Because onConnected
        // resets every other entry, the connected machine is normally the only candidate. Returns
        // null when every machine is NOT_CONNECTED.
        for (BCVendingMachine m : vendingMachines) {
            final BCVendingMachineState state = m.getState();
            if (state != BCVendingMachineState.NOT_CONNECTED) {
                return (BCVendingMachineImpl) m;
            }
        }
        return null;
    }

    // load vending machine information internal
    private void loadVendingMachinesInternal(final List<DiscoveredDevice> devices,
                                             final boolean finishScan) {
        // Each device is looked up in turn on a pool thread, and the Boolean result says whether
        // at least one new machine was appended to the list.
        new BCBackgroundTask() {

            @Override
            protected final Object handleBackground(final Object[] params) throws Exception {
                return loadInBackground();
            }

            @Override
            protected final void handleResult(final Object result) {
                notifyResult((Boolean) result);
            }

            private Boolean loadInBackground() {
                boolean newAdded = false;
                if (devices != null && devices.size() > 0) {

                    BluetoothLog.info("BCBluetoothManager",
                            String.format(Locale.US,
                                    "Loading vending machine information via REST for %d devices.",
                                    devices.size()));

                    for (DiscoveredDevice d : devices) {
                        // build vending machine model or beacon model
                        BCVendingMachineImpl vendingMachine = null;
                        // Beacons are built locally without REST and are marked offline, with a
                        // disconnect frame built by the payload util. Exceptions in this branch
                        // are not caught per device, so they end the whole task in handleError.
                        if (d.isBeacon()) {
                            // build beacon model
                            vendingMachine = new BCVendingMachineImpl();
                            vendingMachine.setDevice(d.getDevice());
                            vendingMachine.setServiceUuid(d.getServiceUuid());
                            vendingMachine.setDisconnectPayload(BCBluetoothPayloadUtil.buildFrame(
                                    BCBluetoothPayloadUtil.MessageID.DISCONNECT, null, false));
                            vendingMachine.setOfflineMode(true);
                            // use the bluetooth device name without its two-character prefix as name
                            vendingMachine.setName(d.getDevice().getName().substring(2));
                        } else {
                            // build REST model
                            try {
                                // Machines are looked up by device name. Any failure, whether a
                                // REST error, a null response or bad Base64, skips only this
                                // device, and the loop continues with the rest.
                                final MachineInfoResponse machineInfo = restApi
                                        .getMachineInfo(d.getDevice().getName());
                                checkResponse(machineInfo);

                                vendingMachine = machineInfo.getVendingMachine();
                                vendingMachine.setDevice(d.getDevice());
                                vendingMachine.setServiceUuid(d.getServiceUuid());
                                if (machineInfo.getDisconnectPayload() != null) {
                                    vendingMachine.setDisconnectPayload(Base64.decode(machineInfo.getDisconnectPayload(), Base64.DEFAULT));
                                }
                                // This payload is what onServicesDiscovered sends first once the
                                // machine is connected.
                                vendingMachine.setPayload(Base64.decode(machineInfo.getPayload(), Base64.DEFAULT));
                            } catch (Exception e) {
                                vendingMachine = null;
                                BluetoothLog.error("BCBluetoothManager",
                                        "Error while loading information for vending machine.");
                            }
                        }

                        // Add vending machine if not already in list
                        if (vendingMachine != null) {
                            // Duplicates are detected by device name, not by the address used in
                            // findVendingMachine. An existing entry is kept unchanged, and only
                            // new entries are reset to NOT_CONNECTED and appended.
                            boolean found = false;
                            for (final BCVendingMachine v : vendingMachines) {
                                if (((BCVendingMachineImpl) v).getDevice().getName()
                                        .compareTo(vendingMachine.getDevice().getName()) == 0) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED);
                                vendingMachines.add(vendingMachine);
                                newAdded = true;
                            }
                        }
                    }
                }
                return newAdded;
            }

            @Override
            protected final void handleError(final Exception e) {
                // Errors are reported only for a full load, where the scan-finished callback
                // carries the exception. A failed single-device load produces no callback.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            if (finishScan) {
                                callback.didFinishScanForVendingMachines(vendingMachines, e);
                            }
                        }
                    }
                });
            }

            // A full load always reports the whole list. A single-device load reports only when
            // something was added, using the last element because add appends.
            private void notifyResult(final Boolean newAdded) {
                if (callback != null) {
                    if (finishScan) {
                        callback.didFinishScanForVendingMachines(vendingMachines, null);
                    } else if (newAdded && (vendingMachines.size() > 0)) {
                        callback.didFindVendingMachine(vendingMachines.get(vendingMachines.size() - 1));
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // check rest response
    private static boolean checkResponse(final RestResponse response) throws RestException {
        // A null response becomes error code -1. The result must equal "ok" exactly (compareTo is
        // case-sensitive); otherwise the server's code and message are thrown. The return value is
        // always true, and callers depend only on the exception.
        if (response == null) {
            throw new RestException(-1, "Received REST response was null.");
        }
        if (response.getResult().compareTo("ok") != 0) {
            throw new RestException(response.getErrorCode(), response.getErrorMessage());
        }
        return true;
    }

    // start a session
    private void startSession(final BCVendingMachineImpl vendingMachine, final byte[] data) {
        // Called for the first Bluetooth message from an online machine in state CONNECTED. The
        // raw bytes are relayed to REST as Base64 together with the device name.
        new BCBackgroundTask() {

            @Override
            protected final Object handleBackground(final Object[] params) throws Exception {
                return startInBackground();
            }

            @Override
            protected final void handleResult(final Object result) {
                notifySessionStarted();
            }

            private Void startInBackground() throws Exception {
                final String base64Buffer = Base64.encodeToString(data, Base64.DEFAULT);

                // send start session message
                final StartSessionResponse response = restApi
                        .startSession(vendingMachine.getDevice().getName(), base64Buffer);
                // The connection timeout is cancelled only after REST succeeds, so a slow or
                // failing server still leaves the 20 s timer running.
                checkResponse(response);
                cancelTimeout();
                // If the machine left CONNECTED while the request was running, for example after
                // an error or disconnect, the response is discarded, and notifySessionStarted then
                // does nothing because the state is not SESSION_STARTED.
                if (vendingMachine.getState() == BCVendingMachineState.CONNECTED) {
                    vendingMachine.setTransactionId(response.getTransactionId());
                    vendingMachine.setProducts(response.getProducts());
                    vendingMachine.setState(BCVendingMachineState.SESSION_STARTED);
                }
                return null;
            }

            @Override
            protected final void handleError(final Exception e) {
                BluetoothLog.error("BCBluetoothManager", "Could not start session with vending machine.");
                vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                resetConnection();

                if (internalCallback != null) {
                    // Server errors are passed through unchanged so the app sees the REST code and
                    // message. Any other exception is replaced by the generic connection-failed
                    // message.
                    Exception exc = e;
                    if (!(exc instanceof RestException))
                        exc = new VendingMachineException(context
                                .getString(R.string.privatra_sdk_bluetooth_error_connection_failed));
                    internalCallback.didConnectToVendingMachine(vendingMachine, exc);
                }
            }

            // The move to APP_PRODUCT_SELECTION means a later message from the machine is treated
            // as the user choosing a product on the machine.
            private void notifySessionStarted() {
                if (internalCallback != null
                        && vendingMachine.getState() == BCVendingMachineState.SESSION_STARTED) {
                    vendingMachine.setState(BCVendingMachineState.APP_PRODUCT_SELECTION);
                    // let app continue with product selection
                    internalCallback.didConnectToVendingMachine(vendingMachine, null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // end a session
    private void endSession(final BCVendingMachineImpl vendingMachine, final byte[] data) {
        // Called when the machine answers in PRODUCT_SELECTED or PAYMENT_DONE. Its bytes go to
        // REST by machine ID, and the server's payload is sent back to the machine.
        new BCBackgroundTask() {

            @Override
            protected final Object handleBackground(final Object[] params) throws Exception {
                return endInBackground();
            }

            @Override
            protected final void handleResult(final Object result) {
            }

            private Void endInBackground() throws Exception {
                final String base64Buffer = Base64.encodeToString(data, Base64.DEFAULT);
                final EndSessionResponse response = restApi
                        .endSession(vendingMachine.getMachineId(), base64Buffer);
                checkResponse(response);

                cancelTimeout();
                // A successful drop is reported only when payment was taken. Either way the state
                // becomes VENDING_COMPLETE, which makes onDisconnected skip the disconnect
                // callback.
                if (vendingMachine.getState() == BCVendingMachineState.PAYMENT_DONE && internalCallback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (internalCallback != null) {
                                internalCallback.didDropProduct(null);
                            }
                        }
                    });
                }
                vendingMachine.setState(BCVendingMachineState.VENDING_COMPLETE);
                vendingMachine.setPayload(Base64.decode(response.getPayload(), Base64.DEFAULT));
                bleTransport.send(vendingMachine.getPayload());
                return null;
            }

            @Override
            protected final void handleError(final Exception e) {
                BluetoothLog.error("BCBluetoothManager", "Could not end session.");
                cancelTimeout();
                // The state is read before it is overwritten, so a failed drop is reported only if
                // payment had already been taken.
                final boolean paymentDone = vendingMachine.getState() == BCVendingMachineState.PAYMENT_DONE;
                vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                resetConnection();

                if (paymentDone && internalCallback != null) {
                    internalCallback.didDropProduct(
                            new VendingMachineException(context
                                    .getString(R.string.privatra_sdk_bluetooth_error_vend_failure)));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // schedule a timeout
    private void scheduleTimeout(final long timeout) {
        // Only one timeout can be pending, because each schedule cancels the previous one.
        // removeCallbacksAndMessages(null) clears everything posted to this handler.
        cancelTimeout();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The state is checked when the timer fires, not when it was scheduled. Purchase
                // states report a failed drop, connection states report a connection failure, and
                // APP_PRODUCT_SELECTED and all other states are left alone.
                final BCVendingMachineImpl vendingMachine = findActiveVendingMachine();
                if (vendingMachine != null) {
                    Exception exc = null;
                    switch (vendingMachine.getState()) {
                        case APP_PRODUCT_SELECTED:
                            break;
                        case PRODUCT_SELECTED:
                        case PAYMENT_DONE:
                            vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                            resetConnection();
                            if (internalCallback != null) {
                                internalCallback.didDropProduct(
                                        new VendingMachineException(
                                                context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure)));
                            }
                            break;
                        case TRYING_TO_CONNECT:
                        case CONNECTED:
                            // The detailed text is only logged, and the callback receives the
                            // localized connection-failed string instead.
                            exc = new VendingMachineException("Could not connect to vending machine: Timeout reached. Probably we did not receive welcome packet from vending machine.");
                            BluetoothLog.error("BCBluetoothManager", exc.getLocalizedMessage());
                            vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                            resetConnection();
                            if (internalCallback != null) {
                                internalCallback.didConnectToVendingMachine(vendingMachine,
                                        new VendingMachineException(context
                                                .getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }, timeout);
    }

    // cancel timeout
    private void cancelTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public final void onScanFailed() {
        // The flag is cleared so a later stopScanForVendingMachines does not touch the transport.
        scanning = false;
        if (internalCallback != null) {
            internalCallback.didConnectToVendingMachine(null,
                    new VendingMachineException(context
                            .getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
        }
    }

    @Override
    public final void onPermissionMissing(final String[] permissions) {
        if (callback != null) {
            callback.onBluetoothPermissionMissing(permissions);
        }
    }

    @Override
    public final void loadVendingMachine(final DiscoveredDevice device) {
        // Wrapping one device with finishScan false makes a success report didFindVendingMachine
        // instead of ending the scan.
        List<DiscoveredDevice> list = new ArrayList<>();
        list.add(device);
        loadVendingMachinesInternal(list, false);
    }

    @Override
    public final void loadVendingMachines(final List<DiscoveredDevice> devices) {
        loadVendingMachinesInternal(devices, true);
    }

    @Override
    public final void onServicesDiscovered(final BluetoothGatt gatt) {
        // Two cases are handled: offline machines in CONNECTED start the key exchange, and online
        // machines in CONNECTED get their stored REST payload. Other states are ignored.
        final BCVendingMachineImpl vendingMachineImpl = findVendingMachine(gatt.getDevice());
        if (vendingMachineImpl != null) {
            // offline machines negotiate a session key first
            if (vendingMachineImpl.isOfflineMode()
                    && vendingMachineImpl.getState() == BCVendingMachineState.CONNECTED) {

                cryptoSession = new CryptoSession(CryptoGroup.GROUP_5);

                byte[] publicKey = cryptoSession.getPublicKey();
                // The buffer holds one marker byte followed by the public key: a key of n bytes
                // gives n+1 bytes, with the key at indices 1 to n. The frame built from it is sent
                // to the machine, and the answer arrives in onPayloadReceived.
                byte[] cryptoBuffer = new byte[publicKey.length + 1];
                // leading marker byte depends on the API level
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    cryptoBuffer[0] = (byte) 0x02;
                } else {
                    cryptoBuffer[0] = (byte) 0x01;
                }
                System.arraycopy(publicKey, 0, cryptoBuffer, 1, publicKey.length);
                byte[] packageBuffer = BCBluetoothPayloadUtil
                        .buildFrame(BCBluetoothPayloadUtil.MessageID.CRYPTO_REQUEST,
                                cryptoBuffer, true);
                bleTransport.send(packageBuffer);
            } else {
                // otherwise initiate transfer if we have a payload part defined
                if (vendingMachineImpl.getState() == BCVendingMachineState.CONNECTED && vendingMachineImpl.getPayload() != null) {
                    // Nothing is sent when no payload was stored, for example when the REST
                    // response had none, so the exchange then waits for the machine or the 20 s
                    // timeout.
                    bleTransport.send(vendingMachineImpl.getPayload());
                }
            }
        }
    }

    @Override
    public final void onDeviceFound(final BluetoothDevice device) {
        // A device that is already in the list and is found again is reported through the internal
        // callback as a failed connection, with no state change.
        final BCVendingMachineImpl vendingMachine = findVendingMachine(device);
        if (vendingMachine != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (internalCallback != null) {
                        internalCallback.didConnectToVendingMachine(
                                vendingMachine,
                                new VendingMachineException(context
                                        .getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
                    }
                }
            });
        }
    }

    @Override
    public final void onConnectionError(BluetoothGatt gatt) {
        // Check state
        final BCVendingMachineImpl vendingMachine = findVendingMachine(gatt.getDevice());
        if (vendingMachine != null) {
            // Failures before a purchase report a connection error, and failures after product
            // selection or payment report a failed drop. States such as SESSION_STARTED,
            // APP_PRODUCT_SELECTION and VENDING_COMPLETE fall to default and are ignored.
            switch (vendingMachine.getState()) {
                case NOT_CONNECTED:
                case TRYING_TO_CONNECT:
                case CONNECTED:
                    vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                    resetConnection();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (internalCallback != null) {
                                internalCallback.didConnectToVendingMachine(
                                        vendingMachine,
                                        new VendingMachineException(context
                                                .getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
                            }
                        }
                    });
                    break;
                case APP_PRODUCT_SELECTED:
                case PRODUCT_SELECTED:
                case PAYMENT_DONE:
                    vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                    resetConnection();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (internalCallback != null) {
                                internalCallback.didDropProduct(
                                        new VendingMachineException(
                                                context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure)));
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onDeviceError(final BluetoothDevice device) {
        // Unlike onConnectionError, the current state is not checked, so any known device error
        // always ends as a connection failure.
        final BCVendingMachineImpl vendingMachine = findVendingMachine(device);
        if (vendingMachine != null) {
            // Signal error
            vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
            resetConnection();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (internalCallback != null) {
                        internalCallback.didConnectToVendingMachine(
                                vendingMachine,
                                new VendingMachineException(context
                                        .getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
                    }
                }
            });
        }
    }

    @Override
    public final void onPayloadReceived(final BluetoothGatt gatt, final byte[] data) {
        // Check state
        final BCVendingMachineImpl vendingMachine = findVendingMachine(gatt.getDevice());
        if (vendingMachine != null) {
            BluetoothLog.info("BCBluetoothManager", String.format(Locale.US, "Received payload from '%s': %s",
                    vendingMachine.getName(), BCBluetoothPayloadUtil.toHexString(data)));
            byte[] tmpdata;
            if (vendingMachine.isOfflineMode()) {
                // In offline mode any received frame stops the pending timeout, whatever its
                // content.
                cancelTimeout();
                // Check crypto response
                if (data.length > 1 && data[1] == BCBluetoothPayloadUtil.MessageID.CRYPTO_RESPONSE.getMessageId()) {
                    if (data.length < 7) {
                        failConnection(vendingMachine);
                        return;
                    }
                    tmpdata = new byte[data.length - 7];
                    System.arraycopy(data, 4, tmpdata, 0, data.length - 7);
                    tmpdata = BCBluetoothPayloadUtil.unescapeBytes(tmpdata);
                    // A null master secret, like a null session key, ends in failConnection and
                    // reports a connection error.
                    byte[] masterSecret = cryptoSession.computeSharedSecret(tmpdata);
                    if (masterSecret != null) {
                        sessionKey = AesCrypto.deriveSessionKey(masterSecret);
                        if (sessionKey == null) {
                            // without a session key there is no fallback, treat it as a connection error
                            failConnection(vendingMachine);
                            return;
                        }
                        try {
                            // The barcode is sent as an encrypted UTF-8 frame. Unlike the online
                            // path, success is reported at once with SESSION_STARTED and a direct,
                            // not posted, callback.
                            byte[] codeData = vendingMachine.getBarcode().getBytes("UTF-8");
                            byte[] packageBuffer = BCBluetoothPayloadUtil.buildFrame(
                                    BCBluetoothPayloadUtil.MessageID.BARCODE_TRANSFER, codeData, false);
                            packageBuffer = BCBluetoothPayloadUtil.encryptFrame(packageBuffer, sessionKey);
                            bleTransport.send(packageBuffer);
                            vendingMachine.setState(BCVendingMachineState.SESSION_STARTED);

                            if (internalCallback != null) {
                                internalCallback.didConnectToVendingMachine(vendingMachine, null);
                            }
                            return;
                        } catch (UnsupportedEncodingException e) {
                            BluetoothLog.error("BCBluetoothManager", "Failed to transfer barcode.");
                        }
                    }
                    failConnection(vendingMachine);
                } else {
                    tmpdata = null;
                    // Other offline frames lose their first and last byte, then are unescaped and
                    // decrypted with the session key: a 12-byte frame passes bytes 1 to 10. Frames
                    // shorter than 2 bytes leave tmpdata null and fall to the unknown-message
                    // branch.
                    if (data.length >= 2) {
                        tmpdata = new byte[data.length - 2];
                        System.arraycopy(data, 1, tmpdata, 0, data.length - 2);
                        tmpdata = BCBluetoothPayloadUtil.unescapeBytes(tmpdata);
                        tmpdata = BCBluetoothPayloadUtil.decryptFrame(tmpdata, sessionKey);
                    }
                    // Four bytes are the minimum needed to read the type at index 1 and the code
                    // at index 3.
                    final boolean validFrame = tmpdata != null && tmpdata.length >= 4;
                    if (validFrame && tmpdata.length >= 9
                            && tmpdata[1] == BCBluetoothPayloadUtil.MessageID.VEND_RESPONSE.getMessageId()) {
                        // The amount is read from bytes 3 and 4: 2 and 50 give 2*100+50 = 250. The
                        // name is taken from index 6 with length minus 9: a 15-byte frame yields
                        // bytes 6 to 11. new String decodes with the platform default charset.
                        vendingMachine.setAmount((tmpdata[3] * 100) + tmpdata[4]);
                        final byte[] vtData = new byte[tmpdata.length - 9];
                        System.arraycopy(tmpdata, 6, vtData, 0, tmpdata.length - 9);
                        vendingMachine.setProductName(new String(vtData));
                        vendingMachine.setState(BCVendingMachineState.VENDING_COMPLETE);
                        if (internalCallback != null) {
                            internalCallback.didDropProduct(null);
                        }
                    } else if (validFrame && tmpdata[1] == BCBluetoothPayloadUtil.MessageID.ERROR.getMessageId()) {
                        String errorBuffer;
                        // The error code at byte 3 selects a localized message. Codes 0, 1, 3 and
                        // 4 have their own strings, and any other code uses the generic
                        // payment-failure text.
                        switch (tmpdata[3]) {
                            case 0:
                                errorBuffer = context.getString(R.string.privatra_sdk_bluetooth_online_error_code_0);
                                break;
                            case 1:
                                errorBuffer = context.getString(R.string.privatra_sdk_bluetooth_online_error_code_1);
                                break;
                            case 3:
                                errorBuffer = context.getString(R.string.privatra_sdk_bluetooth_online_error_code_3);
                                break;
                            case 4:
                                errorBuffer = context.getString(R.string.privatra_sdk_bluetooth_online_error_code_4);
                                break;
                            default:
                                errorBuffer = context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure);
                        }
                        // VENDING_COMPLETE is set even on error, so the later disconnect is not
                        // reported separately. The failure is already carried by didDropProduct.
                        vendingMachine.setState(BCVendingMachineState.VENDING_COMPLETE);
                        if (internalCallback != null) {
                            internalCallback.didDropProduct(new VendingMachineException(errorBuffer));
                        }
                    } else {
                        // Unrecognised or undecryptable frames end the connection and are reported
                        // as a failed drop.
                        BluetoothLog.error("BCBluetoothManager", "Error receiving payment response. Unknown message type.");
                        vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                        resetConnection();
                        if (internalCallback != null) {
                            internalCallback.didDropProduct(
                                    new VendingMachineException(
                                            context.getString(R.string.privatra_sdk_bluetooth_error_payment_done_failure)));
                        }
                    }
                }
            } else {
                // Online machines are driven by the current state: the first message starts a
                // session, messages after selection or payment end it, and messages in the session
                // states report a product selection.
                switch (vendingMachine.getState()) {
                    case CONNECTED:
                        startSession(vendingMachine, data);
                        break;
                    case PRODUCT_SELECTED:
                    case PAYMENT_DONE:
                        endSession(vendingMachine, data);
                        break;
                    case SESSION_STARTED:
                    case APP_PRODUCT_SELECTION:
                    case APP_PRODUCT_SELECTED:
                        if (vendingMachine.getState() == BCVendingMachineState.APP_PRODUCT_SELECTION) {
                            BluetoothLog.info("BCBluetoothManager", "User manually selected a product.");
                            // user manually selected a product on the machine, switch into SESSION_STARTED first
                            vendingMachine.setState(BCVendingMachineState.SESSION_STARTED);
                        }
                        // This REST call runs directly on the thread that delivered the event, not
                        // in a background task like the other REST calls here.
                        try {
                            final String base64Buffer = Base64.encodeToString(data, Base64.DEFAULT);
                            final ProductResponse response = restApi
                                    .reportProductSelection(vendingMachine.getMachineId(), base64Buffer);
                            checkResponse(response);

                            // PRODUCT_SELECTED makes finalizePayment use payProduct and makes the
                            // timeout treat a stall as a failed drop. Unlike startPurchase, no
                            // amount fallback is applied here.
                            vendingMachine.setState(BCVendingMachineState.PRODUCT_SELECTED);

                            vendingMachine.setTransactionId(response.getTransactionId());
                            vendingMachine.setProductName(response.getProductName());
                            vendingMachine.setProductId(response.getProductId());
                            vendingMachine.setAmount(response.getAmount());
                            vendingMachine.setCurrency(response.getCurrency());

                            if (TextUtils.isEmpty(vendingMachine.getCurrency())) {
                                vendingMachine.setCurrency(context.getString(R.string.privatra_sdk_bluetooth_currency_default));
                            }

                            // Success is reported directly, while the failure below is posted to
                            // the main handler.
                            if (internalCallback != null) {
                                internalCallback.requestPayment(null);
                            }
                        } catch (final Exception e) {
                            BluetoothLog.error("BCBluetoothManager", "Could not initialize payment with vending machine.");
                            vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
                            resetConnection();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (internalCallback != null) {
                                        internalCallback.requestPayment(e);
                                    }
                                }
                            });
                        }
                        break;
                    default:
                        // other states are ignored
                        break;
                }
            }
        }
    }

    @Override
    public final void onConnected(final BluetoothGatt gatt) {
        // Connections are exclusive. Every listed machine is reset to NOT_CONNECTED before this
        // one becomes CONNECTED, so findActiveVendingMachine resolves to it.
        final BCVendingMachineImpl vendingMachine = findVendingMachine(gatt.getDevice());
        if (vendingMachine != null) {
            // set to disconnected state for any vending machine, may have been connected before
            for (BCVendingMachine v : vendingMachines) {
                ((BCVendingMachineImpl) v).setState(BCVendingMachineState.NOT_CONNECTED);
            }
            vendingMachine.setState(BCVendingMachineState.CONNECTED);
        }
    }

    @Override
    public final void onDisconnected(final BluetoothGatt gatt) {
        final BCVendingMachineImpl vendingMachine = findVendingMachine(gatt.getDevice());
        if (vendingMachine != null) {
            BluetoothLog.info("BCBluetoothManager", String.format("Disconnected from vending machine '%s'.", vendingMachine.getName()));
            // A completed vend was already reported through didDropProduct, so only other
            // disconnects reach the app. In both cases the machine returns to NOT_CONNECTED.
            boolean wasSuccessful = vendingMachine.getState() == BCVendingMachineState.VENDING_COMPLETE;
            vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED);
            // report the disconnect unless vending was completed
            if (!wasSuccessful) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (internalCallback != null) {
                            internalCallback.didDisconnectFromVendingMachine(vendingMachine, null);
                        }
                    }
                });
            }
        }
    }

    /**
     * The shared failure path for the offline handshake. It calls the internal callback directly
     * on the current thread instead of posting it.
     */
    private void failConnection(BCVendingMachineImpl vendingMachine) {
        vendingMachine.setState(BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR);
        resetConnection();
        if (internalCallback != null) {
            internalCallback.didConnectToVendingMachine(vendingMachine, new VendingMachineException(
                    context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed)));
        }
    }
}

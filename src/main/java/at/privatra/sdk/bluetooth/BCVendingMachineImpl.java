package at.privatra.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import at.privatra.sdk.core.BCBackgroundTask;

import app.messages.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Also acts as the manager's internal callback. It forwards connection events only when they
 * concern this instance.
 */
class BCVendingMachineImpl implements BCVendingMachine, BCBluetoothManagerCallbackInternal {

    public int uniqueId;

    public String name;

    public Date createdDate;

    public Date updatedDate;

    public int sequence;

    public String description;

    public boolean autoConnect;

    public int flags;

    public ArrayList<BCVendingMachineProduct> products;

    /**
     * Stays null until a scan assigns it. While it is null, getSSID() returns null and getName()
     * cannot use the device name.
     */
    public BluetoothDevice device = null;

    /**
     * Last decoded response payload.
     */
    public byte[] decodedPayload;

    /**
     * Payload handed over when connecting to the device.
     */
    public byte[] encodedPayload;

    public BCVendingMachineState state;

    public String merchant;

    public int amount;

    public String currency;

    public String token;

    /**
     * Set when a scan or the server finds the machine; nothing reads them.
     */
    public int signal;

    public int merchantId;

    public String branch;

    /**
     * Static, so the product callback is shared by every instance; the last one set wins.
     */
    public static BCVendingMachineProductCallback productCallback;

    /**
     * Static for the same reason, shared by every instance.
     */
    public static BCVendingMachineConnectionCallback connectionCallback;

    /**
     * Holds the value passed to connect(). It is separate from sessionUuid, which StartSessionTask
     * fills from the start_session response.
     */
    public String address;

    /**
     * The backend session uuid.
     */
    public String sessionUuid;

    public BCVendingMachineImpl() {
        // Intentionally empty
    }

    @Override
    public void connect(@NonNull String sessionUuid) {
        // The parameter is kept in address. sessionUuid is set later from the server response.
        this.address = sessionUuid;

        // Registers this machine as the manager's internal callback so the connection result is
        // routed here.
        BCBluetoothManager.Instance.getInstance().internalCallback = this;
        BluetoothVendingManager bm = BCBluetoothManager.Instance.getInstance();
        LogUtil.log("BCBluetoothManager", "Initiating connection attempt to '" + getName() + "'.");
        // Any running scan is stopped before connecting.
        if (bm.scanning) {
            bm.stopScanForVendingMachines();
        }
        state = BCVendingMachineState.TRYING_TO_CONNECT;

        Handler timeoutHandler = bm.timeoutHandler;
        if (timeoutHandler != null) {
            // Clears any earlier pending timeout so it cannot fire during this new attempt.
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        // The connection attempt times out after 20000 ms, i.e. 20 seconds.
        timeoutHandler.postDelayed(new ConnectTimeoutTask(bm), 20000L);
        bm.bluetoothHelper.connectDevice(device, encodedPayload);
    }

    @Override
    public void disconnect() {
        BluetoothVendingManager bm = BCBluetoothManager.Instance.getInstance();
        // Disconnecting only cancels the manager's pending tasks; no state is changed here.
        bm.cancelPendingTasks();
    }

    @Override
    public void setProductCallback(@Nullable BCVendingMachineProductCallback callback) {
        BCVendingMachineImpl.productCallback = callback;
    }

    @Override
    public void finalizePayment(@NonNull String token,
                                @Nullable String barcode) {

        BluetoothVendingManager btManager = BCBluetoothManager.Instance.getInstance();

        BCVendingMachineImpl vm = null;

        // See if we are connected to any vending machines.
        for (BCVendingMachine iterateVm : btManager.vendingMachines) {
            if (iterateVm.getState() != BCVendingMachineState.NOT_CONNECTED) {
                // Takes the first machine in the manager's list that is not NOT_CONNECTED, which
                // need not be this one. If every machine is NOT_CONNECTED, vm stays null.
                vm = (BCVendingMachineImpl) iterateVm;
                break;
            }
        }

        FinalizePaymentTask pt = new FinalizePaymentTask(btManager, vm, token, barcode);
        // Runs on the shared thread pool, so this returns before the request completes.
        pt.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void cancelPayment() {
        // Only makes sure that the manager exists.
        BCBluetoothManager.Instance.getInstance();
    }

    @Override
    public void didSelectProduct(@NonNull BCVendingMachineProduct product) {
        BluetoothVendingManager btManager = BCBluetoothManager.Instance.getInstance();

        BCVendingMachineImpl vm = null;

        // See if we are connected to any vending machines.
        for (BCVendingMachine iterateVm : btManager.vendingMachines) {
            if (iterateVm.getState() != BCVendingMachineState.NOT_CONNECTED) {
                vm = (BCVendingMachineImpl) iterateVm;
                break;
            }
        }

        StartPurchaseTask pt = new StartPurchaseTask(btManager, vm);
        // The selected product is handed to the task as its single parameter.
        pt.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR, product);
    }

    @Override
    public @NonNull List<BCVendingMachineProduct> getProducts() {
        return this.products;
    }

    @Override
    public @NonNull String getName() {
        // Name falls back to the device's Bluetooth name, then to "Unnamed", so the result is
        // never null.
        return name != null ? name : (getSSID() != null ? getSSID() : "Unnamed");
    }

    @Override
    public @Nullable String getSSID() {
        return device != null ? device.getName() : null;
    }

    @Override
    public @NonNull BCVendingMachineState getState()
    {
        return this.state;
    }

    /**
     * Gets the merchant related to the vending.
     *
     * @return The merchant related to the vending.
     */
    @Nullable
    public String getMerchant() {
        return this.merchant;
    }

    /**
     * Gets the session token of the vending.
     *
     * @return The session token of the vending.
     */
    @Nullable
    public String getToken() {
        return this.token;
    }

    /**
     * Gets the currency of the vending.
     *
     * @return The currency of the vending.
     */
    @Nullable
    public String getCurrency() {
        return this.currency;
    }

    /**
     * Gets the amount of the vending.
     *
     * @return The amount of the vending.
     */
    public int getAmount() {
        return this.amount;
    }

    /**
     * @see BCVendingMachine#setConnectionCallback(BCVendingMachineConnectionCallback)
     */
    @Override
    public void setConnectionCallback(@Nullable BCVendingMachineConnectionCallback bcVendingMachineConnectionCallback)
    {
        BCVendingMachineImpl.connectionCallback = bcVendingMachineConnectionCallback;
    }

    /**
     * Requests the payment start from the host side.
     *
     * @param exception Null, if the selected product is valid. {@link BluetoothException} exception.
     *                  When the product is not valid this exception holds the reason for that.
     */
    public void requestPayment(@Nullable Exception exception) {
        // Do callback
        if (productCallback != null) {
            productCallback.requestPayment(this, exception);
        }
    }

    /**
     * Informs the host side about the result of the product drop.
     * @param exception Null, if the product was successful dropped without errors.
     *                  {@link BluetoothException} exception. When the product is not dropped
     *                  successfully, this exception holds the reason for that.
     */
    public void didDropProduct(@Nullable Exception exception) {
        // Do callback.
        if (productCallback != null) {
            productCallback.didDropProduct(this, exception);
        }
    }

    /**
     * Forwards the connection result to the connection callback if it concerns this vending machine.
     * @param exception Null on success, otherwise the reason of the failure.
     */
    @Override
    public void didConnectToVendingMachine(BCVendingMachineImpl bcVendingMachine, Exception exception) {
        // Identity check, so a machine forwards only events about itself.
        if (bcVendingMachine == this) {
            if (connectionCallback != null) {
                connectionCallback.didConnect(this, exception);
            }
        }
    }

    @Override
    public void didDisconnectFromVendingMachine(BCVendingMachineImpl bcVendingMachine, Exception exception) {
        if (bcVendingMachine == this) {
            if (connectionCallback != null) {
                connectionCallback.didDisconnect(this, exception);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel format. CREATOR must read the fields back in exactly this
        // order and with the same types.
        dest.writeInt(uniqueId);
        dest.writeString(name);
        dest.writeSerializable(createdDate);
        dest.writeSerializable(updatedDate);
        dest.writeInt(sequence);
        dest.writeString(description);
        dest.writeInt(this.flags);
        dest.writeTypedList(products);
        // Here flags is the method parameter, not the field written a few lines above.
        dest.writeParcelable(device, flags);
        dest.writeByteArray(decodedPayload);
        dest.writeByteArray(encodedPayload);
        // State is stored by enum name, so renaming a constant changes what is written. state must
        // be non-null here.
        dest.writeString(state.name());
        dest.writeString(merchant);
        dest.writeInt(amount);
        dest.writeString(currency);
        dest.writeString(sessionUuid);
        dest.writeString(token);
        dest.writeString(address);

        // autoConnect travels as a single byte, 1 for true and 0 for false.
        byte[] boolVals = new byte[1];
        boolVals[0] = (byte) (autoConnect ? 1 : 0);
        dest.writeByte(boolVals[0]);
    }
}

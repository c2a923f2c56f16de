package at.privatra.sdk.bluetooth;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Parcelable view of one vending machine. Per the shown tasks, a session moves through
 * TRYING_TO_CONNECT, CONNECTED, SESSION_STARTED, APP_PRODUCT_SELECTION and PAYMENT_DONE, then
 * VENDING_COMPLETE, or NOT_CONNECTED_DUE_TO_ERROR on failure. The implementation keeps both
 * callbacks in static fields. Setting a callback on any machine therefore replaces it for all
 * machines, and the same listener must be cleared when it is no longer wanted.
 */
public interface BCVendingMachine extends Parcelable {

    /**
     * For one purchase, requestPayment is called after a product is selected and didDropProduct
     * after the machine reports the drop. In both, a null exception means success. The host app
     * answers requestPayment through finalizePayment, or stops the flow with cancelPayment.
     */
    interface BCVendingMachineProductCallback {

        /**
         * This method informs the app, that it should request a payment method
         * to start the payment with the selected product.
         *
         * @param bcVendingMachine  Manufacturer machine which the selected product and payment
         *                          is related to.
         * @param exception         Null, if the selected product is valid. {@link BluetoothException} exception.
         *                          When the product is not valid this exception holds the reason for that.
         *
         */
        void requestPayment(@NonNull BCVendingMachine bcVendingMachine,
                            @Nullable Exception exception);

        /**
         * This method informs the app about the result of the product drop.
         *
         * @param bcVendingMachine  Manufacturer machine from which the product is dropped.
         * @param exception         Null, if the product was successful dropped without errors.
         *                          {@link BluetoothException} exception. When the product is not dropped
         *                          successfully, this exception holds the reason for that.
         */
        void didDropProduct(@NonNull BCVendingMachine bcVendingMachine,
                                   @Nullable Exception exception);
    }

    /**
     * The Class for managing connection callbacks
     */
    interface BCVendingMachineConnectionCallback {
        /**
         * Called when the session is started successfully or some error occurred when trying to connect.
         *
         * @param bcVendingMachine The vending machine concerned
         * @param exception        Will be <code>null</code> if all went fine, otherwise indicates an error
         */
        void didConnect(@NonNull BCVendingMachine bcVendingMachine, @Nullable Exception exception);

        /**
         * Called when the vending machine was disconnected.
         *
         * @param bcVendingMachine The vending machine concerned
         * @param exception        Will be <code>null</code> if all went fine, otherwise indicates an error
         */
        void didDisconnect(@NonNull BCVendingMachine bcVendingMachine, @Nullable Exception exception);
    }

    // Implementation of Creator is required for Parcelable objects
    Creator<BCVendingMachine> CREATOR = new VendingParcelCreator(0);

    /**
     * Starts a Bluetooth connection to the vending machine.
     */
    void connect(@NonNull String sessionUuid);

    /**
     * Disconnects from the vending machine.
     * Any pending steps will be canceled.
     */
    void disconnect();

    /**
     * Sets the vending machine (product related) callback interface for this vending machine.
     */
    void setProductCallback(@NonNull BCVendingMachineProductCallback callback);

    /**
     * When the user selects a product with {@link #didSelectProduct}, {@link BCVendingMachineProductCallback#requestPayment}
     * is called, which expects the implementing app to tell us the result of the payment initiation here.
     * @param bcVendingDeviceLifeToken The vending device life token.
     * @param barcode The payment brand and barcode data.
     */
    void finalizePayment(@NonNull String bcVendingDeviceLifeToken, @Nullable String barcode);

    /**
     * Stops the running payment request.
     */
    void cancelPayment();

    /**
     * Informs the vending machine, that the user has selected a product.
     *
     * @param product The product to get or buy.
     */
    void didSelectProduct(@NonNull BCVendingMachineProduct product);

    /**
     * Gives you a list of products available with this vending machine.
     *
     * @return The list of products.
     */
    @NonNull
    List<BCVendingMachineProduct> getProducts();

    /**
     * Returns the name of this vending machine.
     */
    @NonNull
    String getName();

    /**
     * Get the SSID of the vending machine.
     *
     * @return The SSID of the vending machine.
     */
    @Nullable
    String getSSID();

    /**
     * The current state of the vending machine.
     *
     * @return The current state of the vending machine.
     */
    @NonNull
    BCVendingMachineState getState();

    /**
     * Gets the amount of the vending.
     *
     * @return The amount of the vending.
     */
    int getAmount();

    /**
     * Gets the merchant related to the vending.
     *
     * @return The merchant related to the vending.
     */
    @Nullable
    String getMerchant();

    /**
     * Gets the session token of the vending.
     *
     * @return The session token of the vending.
     */
    @Nullable
    String getToken();

    /**
     * Gets the currency of the vending.
     *
     * @return The currency of the vending.
     */
    @Nullable
    String getCurrency();

    /**
     * Sets a callback for the vending machine.
     *
     * Implementing-classes of the BCVendingMachineConnectionCallback should always
     * unregister themselves again after use. This method allows to set <code>null</code>,
     * to un-register a callback.
     *
     * @param bcVendingMachineConnectionCallback The callback to set or null to clear.
     */
    void setConnectionCallback(@Nullable BCVendingMachineConnectionCallback bcVendingMachineConnectionCallback);
}

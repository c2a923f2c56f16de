/*
 * handleBackground sends the device's Bluetooth name and Base64 payload to the start-session
 * endpoint, then parses the status, session uuid and product list. On success it stores them on
 * the machine and moves it to SESSION_STARTED. handleResult then advances the machine to
 * APP_PRODUCT_SELECTION and reports the connection. handleError marks the machine as errored,
 * cancels the manager's pending tasks and reports a failed connection. The machine's state field,
 * shared with other tasks, decides whether a late reply has any effect.
 */
package at.privatra.sdk.bluetooth;

import android.os.Handler;
import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import app.messages.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vending workflow step 1.
 */
public final class StartSessionTask extends BCBackgroundTask<Void, Void, Void> {
    private final BluetoothVendingManager manager;

    private final byte[] payload;

    private final BCVendingMachineImpl vendingMachine;

    public StartSessionTask(BluetoothVendingManager manager, BCVendingMachineImpl vendingMachine, byte[] payload) {
        this.manager = manager;
        this.payload = payload;
        this.vendingMachine = vendingMachine;
    }

    @Override
    public Void handleBackground(Void... _dummy) throws BCRestPrisaNoStatusRestException, BCRestHttpRequestException, JSONException {
        String payloadBase64 = Base64.encodeToString(payload, Base64.DEFAULT);

        VendingMachineRestClient restClient = manager.restClient;
        // The SSID sent is the BluetoothDevice name, the same value getSSID returns.
        String ssid = vendingMachine.device.getName();

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("ble_ssid", ssid);
        params.put("payload", payloadBase64);
        BCRestRequest request = new BCRestRequest("/api/start_session", BCRestRequestMethod.POST, null, params);
        BCRestResponse response = restClient.restTemplate.requestSyncUseUrlParams(request);

        JSONObject responseObject = new JSONObject(response.getResponseBody());
        String status = !responseObject.isNull("status") ? responseObject.getString("status") : null;
        int errorCode = !responseObject.isNull("error_code") ? responseObject.getInt("error_code") : 0;
        String statusMessage = !responseObject.isNull("msg") ? responseObject.getString("msg") : null;
        String sessionUuid = !responseObject.isNull("session_uuid") ? responseObject.getString("session_uuid") : null;

        ArrayList<BCVendingMachineProduct> products;
        // Products are parsed before the status check. A missing or null products key gives no
        // list, while an empty array gives an empty one.
        if (!responseObject.isNull("products")) {
            products = new ArrayList<>();
            JSONArray productArray = responseObject.getJSONArray("products");
            for (int i = 0; i < productArray.length(); i++) {
                JSONObject productObject = productArray.getJSONObject(i);
                BCVendingMachineProductImpl product = new BCVendingMachineProductImpl();
                // Every key is optional, and absent or null fields keep their defaults: 0 for
                // numbers, null for strings. For example, {"id":7,"euro":1,"euro_cent":50} gives
                // id 7, amount 1, amountDecimal 50 and a null name.
                if (!productObject.isNull("id")) {
                    product.uniqueId = productObject.getInt("id");
                }
                if (!productObject.isNull("name")) {
                    product.name = productObject.getString("name");
                }
                if (!productObject.isNull("euro")) {
                    product.amount = productObject.getInt("euro");
                }
                if (!productObject.isNull("euro_cent")) {
                    product.amountDecimal = productObject.getInt("euro_cent");
                }
                if (!productObject.isNull("image_url")) {
                    product.imageUrl = productObject.getString("image_url");
                }
                products.add(product);
            }
        } else {
            products = null;
        }
        
        // Any status other than "ok" is thrown with the server's code and message, and the parsed
        // products are discarded.
        if (status.compareTo("ok") != 0) {
            throw new BCRestPrisaNoStatusRestException(errorCode, statusMessage);
        }

        Handler timeoutHandler = manager.timeoutHandler;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        // If the machine left CONNECTED while the request ran, nothing from the reply is stored.
        // handleResult then finds no SESSION_STARTED state, so nothing is reported.
        if (vendingMachine.state != BCVendingMachineState.CONNECTED) {
            // Abandon the task silently. The connected state has been cancelled already.
            return null;
        }
        
        vendingMachine.sessionUuid = sessionUuid;
        // A fresh list replaces any earlier products, so a reply without products leaves an empty
        // list rather than null.
        vendingMachine.products = new ArrayList<>();
        if (products != null) {
            vendingMachine.products.addAll(products);
        }
        vendingMachine.state = BCVendingMachineState.SESSION_STARTED;

        return null;
    }

    @Override
    public void handleResult(Void _dummy) {
        BCBluetoothManagerCallbackInternal callback = this.manager.internalCallback;

        // This needs both a registered callback and SESSION_STARTED; without a callback the
        // machine stays in SESSION_STARTED.
        if (callback != null && vendingMachine.state == BCVendingMachineState.SESSION_STARTED) {
            // Move to the next state.
            vendingMachine.state = BCVendingMachineState.APP_PRODUCT_SELECTION;

            callback.didConnectToVendingMachine(vendingMachine, null);
        }
    }

    @Override
    public void handleError(Exception e) {
        LogUtil.logger.e("BCBluetoothManager", "Could not start session with vending machine.");

        vendingMachine.state = BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR;
        manager.cancelPendingTasks();

        if (manager.internalCallback != null) {
            // Server rejections keep their error code and message. Any other failure, such as a
            // network or JSON error, is replaced by a generic connection-failed error from
            // resources.
            if (!(e instanceof BCRestPrisaNoStatusRestException)) {
                e = new BluetoothException(manager.context.getString(R.string.privatra_sdk_bluetooth_error_connection_failed));
            }

            manager.internalCallback.didConnectToVendingMachine(vendingMachine, e);
        }
    }

}

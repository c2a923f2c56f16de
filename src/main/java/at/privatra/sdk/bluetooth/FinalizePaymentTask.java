/*
 * Background task that closes a payment with the server and, on success, hands the returned
 * payload to the machine. handleBackground picks the endpoint from the machine state, posts
 * session id, token and barcode, and on an "ok" status restarts the timeout, moves the machine to
 * PAYMENT_DONE and passes the decoded payload to the manager's bluetoothHelper. Any other status
 * throws; handleError then marks the machine failed, cancels pending work and reports a drop
 * failure via the main handler.
 */
package at.privatra.sdk.bluetooth;

import android.util.Base64;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import app.messages.LogUtil;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class FinalizePaymentTask extends BCBackgroundTask {
    public final BluetoothVendingManager manager;
    public final BCVendingMachineImpl machine;
    public final String token;
    public final String barcode;

    public FinalizePaymentTask(BluetoothVendingManager m, BCVendingMachineImpl machine, String token, String barcode) {
        this.manager = m;
        this.machine = machine;
        this.token = token;
        this.barcode = barcode;
    }

    @Override
    public final Object handleBackground(Object[] params) throws BCRestPrisaNoStatusRestException,
            BCRestHttpRequestException, JSONException {
        FinalizePaymentResponse finalizeResponse;
        // A machine in PRODUCT_SELECTED uses /api/finalize_payment; every other state, such as
        // APP_PRODUCT_SELECTED set by StartPurchaseTask, uses /api/finalize_purchase_products with
        // the same parameters.
        if (machine.state == BCVendingMachineState.PRODUCT_SELECTED) {
            // LinkedHashMap keeps the parameters in the order they are put.
            LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
            parameters.put("session_uuid", machine.sessionUuid);
            parameters.put("token", token);
            parameters.put("barcode", barcode);
            BCRestRequest restRequest = new BCRestRequest("/api/finalize_payment", BCRestRequestMethod.POST, null, parameters);
            BCRestResponse restResponse = manager.restClient.restTemplate.requestSyncUseUrlParams(restRequest);
            finalizeResponse = new FinalizePaymentResponse(new JSONObject(restResponse.getResponseBody()));
        } else {
            LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
            parameters.put("session_uuid", machine.sessionUuid);
            parameters.put("token", token);
            parameters.put("barcode", barcode);
            BCRestRequest restRequest = new BCRestRequest("/api/finalize_purchase_products", BCRestRequestMethod.POST, null, parameters);
            BCRestResponse restResponse = manager.restClient.restTemplate.requestSyncUseUrlParams(restRequest);
            finalizeResponse = new FinalizePaymentResponse(new JSONObject(restResponse.getResponseBody()));
        }

        // Only an exact, case-sensitive "ok" counts as success; any other status goes to the
        // exception below with the server's code and message.
        if (finalizeResponse.status.compareTo("ok") == 0) {

            // restart the timeout that waits for the product drop
            if (manager.timeoutHandler != null) {
                // Removes every pending callback and message on that handler, not only earlier
                // timeouts.
                manager.timeoutHandler.removeCallbacksAndMessages(null);
            }
            // 60000 ms is 60 seconds; if the machine is still in PAYMENT_DONE when
            // ConnectTimeoutTask runs, it is failed with a drop error.
            manager.timeoutHandler.postDelayed(new ConnectTimeoutTask(manager), 60000L);

            machine.state = BCVendingMachineState.PAYMENT_DONE;
            // The session id is replaced by the one from this reply, so later steps use the
            // server's new value.
            machine.sessionUuid = finalizeResponse.sessionUuid;
            String payload = finalizeResponse.payload;
            // The decoded bytes are kept on the machine, and the payload is decoded a second time
            // for sending.
            machine.decodedPayload = Base64.decode(payload, Base64.DEFAULT);

            // forward the decoded payload
            manager.bluetoothHelper.sendPayload(Base64.decode(payload, Base64.DEFAULT));
        } else {
            // Carries the server's error code and message out of the background step.
            throw new BCRestPrisaNoStatusRestException(finalizeResponse.errorCode, finalizeResponse.message);
        }
        return null;
    }

    @Override
    public final void handleResult(Object o) {
        // N/A
    }

    @Override
    public final void handleError(Exception e) {
        LogUtil.logger.e("BCBluetoothManager", "Could not finalize payment.");
        machine.state = BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR;
        manager.cancelPendingTasks();
        // The failure reaches the app on mainHandler through NotifyPaymentFailed, as a
        // didDropProduct error.
        manager.mainHandler.post(new NotifyPaymentFailed(this));
    }
}

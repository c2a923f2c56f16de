/*
 * handleBackground posts the session uuid and Base64 payload to the end-session endpoint and
 * checks the reply status. On success it marks the machine VENDING_COMPLETE and sends the decoded
 * reply payload to the device through the manager's Bluetooth helper. If the machine was in
 * PAYMENT_DONE, a successful drop is reported on the main thread. handleError marks the machine as
 * errored and cancels the manager's pending tasks. It reports a failed drop only if payment was
 * done.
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

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vending workflow step 6.
 * Basically the last step.
 */
final public class EndSessionTask extends BCBackgroundTask<Void, Void, Void> {
    private final BluetoothVendingManager manager;

    private final BCVendingMachineImpl vendingMachine;

    private final byte[] payload;

    public EndSessionTask(BluetoothVendingManager manager, BCVendingMachineImpl vendingMachine, final byte[] payload) {
        this.manager = manager;
        this.vendingMachine = vendingMachine;
        this.payload = payload;
    }

    @Override
    public Void handleBackground(Void... param) throws BCRestPrisaNoStatusRestException, BCRestHttpRequestException, JSONException {
        VendingMachineRestClient restClient = manager.restClient;
        String sessionUuid = vendingMachine.sessionUuid;
        // Base64.DEFAULT inserts line breaks every 76 characters, so a long payload is sent as
        // wrapped text.
        String payloadBase64 = Base64.encodeToString(payload, Base64.DEFAULT);

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("session_uuid", sessionUuid);
        params.put("payload", payloadBase64);
        BCRestRequest request = new BCRestRequest("/api/end_session", BCRestRequestMethod.POST, null, params);
        BCRestResponse response = restClient.restTemplate.requestSyncUseUrlParams(request);

        JSONObject object = new JSONObject(response.getResponseBody());
        String status = !object.isNull("status") ? object.getString("status") : null;
        // A missing or null error_code becomes 0.
        int errorCode = !object.isNull("error_code") ? object.getInt("error_code") : 0;
        String statusMessage = !object.isNull("msg") ? object.getString("msg") : null;
        String responsePayload = !object.isNull("payload") ? object.getString("payload") : null;

        // Any status other than exactly "ok" is thrown with the server's code and message, so the
        // steps below run only after success.
        if (status.compareTo("ok") != 0) {
            throw new BCRestPrisaNoStatusRestException(errorCode, statusMessage);
        }

        // Clears every pending callback and message on the timeout handler, including the timeout
        // posted by connect, before the state changes.
        Handler timeoutHandler = manager.timeoutHandler;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        // This check must come before state is set to VENDING_COMPLETE below, or the drop would
        // never be reported.
        if (vendingMachine.state == BCVendingMachineState.PAYMENT_DONE) {
            // Session ended while the payment was done: report the drop as successful.
            BCBluetoothManagerCallbackInternal callback = this.manager.internalCallback;

            if (callback != null) {
                // reported on the main thread, as the task's error is
                manager.mainHandler.post(() -> callback.didDropProduct(null));
            }
        }

        // The end session step is done.
        vendingMachine.state = BCVendingMachineState.VENDING_COMPLETE;

        // The reply payload is decoded and kept on the machine, and that same array is then
        // forwarded to the device.
        vendingMachine.decodedPayload = Base64.decode(responsePayload, Base64.DEFAULT);

        manager.bluetoothHelper.sendPayload(vendingMachine.decodedPayload);

        return null;
    }

    @Override
    public void handleResult(Void o) {
    }

    @Override
    public void handleError(Exception e) {
        LogUtil.logger.e("BCBluetoothManager", "Could not end session.");

        Handler timeoutHandler = manager.timeoutHandler;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        // The machine is marked as failed before the manager's pending tasks are cancelled; a paid
        // product that did not drop is reported.
        boolean paymentDone = vendingMachine.state == BCVendingMachineState.PAYMENT_DONE;
        vendingMachine.state = BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR;
        manager.cancelPendingTasks();

        // Uses the state saved before it was overwritten. Unlike the success path, the callback is
        // called directly instead of being posted to the main handler.
        if (paymentDone) {
            BCBluetoothManagerCallbackInternal callback =
                    this.manager.internalCallback;

            if (callback != null) {
                // The caught exception is replaced by a generic vend-failure error from resources,
                // so the server's code and message are not passed on.
                e = new BluetoothException(manager.context.getString(R.string.privatra_sdk_bluetooth_error_vend_failure));
                callback.didDropProduct(e);
            }
        }
    }

}

/*
 * Background task that asks the server to start buying one product on the connected machine.
 * handleBackground posts the session and product ids, parses the reply, and on "ok" stores
 * session, merchant, token, amount and currency on the machine and moves it to
 * APP_PRODUCT_SELECTED, filling in a default currency and a product-based price when missing.
 * handleResult then calls requestPayment with no error; handleError marks the machine failed and
 * reports through requestPayment on the main handler.
 */
package at.privatra.sdk.bluetooth;

import android.text.TextUtils;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;

import app.messages.LogUtil;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class StartPurchaseTask extends BCBackgroundTask {

    public final BluetoothVendingManager manager;
    public final BCVendingMachineImpl machine;

    public StartPurchaseTask(BluetoothVendingManager m, BCVendingMachineImpl machine) {
        this.manager = m;
        this.machine = machine;
    }

    @Override
    public final Object handleBackground(Object[] params) throws BCRestPrisaNoStatusRestException,
            BCRestHttpRequestException, JSONException {
        // The product must be the first element of params; nothing else in params is read.
        BCVendingMachineProduct product = (BCVendingMachineProduct) params[0];
        VendingMachineRestClient restClient = manager.restClient;
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
        parameters.put("session_uuid", machine.sessionUuid);
        // The product id goes out as its decimal string.
        parameters.put("product_id", "" + product.getUniqueId());
        BCRestRequest restRequest = new BCRestRequest("/api/start_purchase_products", BCRestRequestMethod.POST, null, parameters);
        BCRestResponse restResponse = restClient.restTemplate.requestSyncUseUrlParams(restRequest);

        JSONObject jsonResponse = new JSONObject(restResponse.getResponseBody());
        // Missing or JSON-null keys give null strings and 0 for the numbers, the same defaults
        // BaseRestResponse uses.
        String status = !jsonResponse.isNull("status") ? jsonResponse.getString("status") : null;
        int errorCode = !jsonResponse.isNull("error_code") ? jsonResponse.getInt("error_code") : 0;
        String message = !jsonResponse.isNull("msg") ? jsonResponse.getString("msg") : null;
        String sessionUuid = !jsonResponse.isNull("session_uuid") ? jsonResponse.getString("session_uuid") : null;
        String merchant = !jsonResponse.isNull("merchant") ? jsonResponse.getString("merchant") : null;
        String token = !jsonResponse.isNull("token") ? jsonResponse.getString("token") : null;
        int amount = 0;
        if (!jsonResponse.isNull("amount")) {
            amount = jsonResponse.getInt("amount");
        }
        String currency;
        if (!jsonResponse.isNull("currency")) {
            currency = jsonResponse.getString("currency");
        } else {
            currency = null;
        }

        // Any status other than exactly "ok" throws with the server's code and message before any
        // machine field is changed.
        if (status.compareTo("ok") != 0) {
            throw new BCRestPrisaNoStatusRestException(errorCode, message);
        }
        machine.state = BCVendingMachineState.APP_PRODUCT_SELECTED;
        machine.sessionUuid = sessionUuid;
        machine.merchant = merchant;
        machine.token = token;
        machine.amount = amount;
        machine.currency = currency;
        // TextUtils.isEmpty treats both null and "" as empty, so either case gets the default
        // currency string resource.
        if (TextUtils.isEmpty(currency)) {
            machine.currency = manager.context.getString(R.string.privatra_sdk_bluetooth_currency_default);
        }
        // fall back to the product price in cents
        if (machine.amount <= 0) {
            // Used when the server's amount is zero, negative or absent; for example a price of 2
            // with decimal 50 gives 2 * 100 + 50 = 250.
            machine.amount = product.getAmount() * 100 + product.getAmountDecimal();
        }
        return null;
    }

    @Override
    public final void handleResult(Object result) {
        if (manager.internalCallback != null) {
            // A null exception marks success; the failure path passes a BluetoothException through
            // ConnectionFailedPaymentTask instead.
            manager.internalCallback.requestPayment(null);
        }
    }

    @Override
    public final void handleError(Exception e) {
        LogUtil.logger.e("BCBluetoothManager", "Start purchase products failed.");
        machine.state = BCVendingMachineState.NOT_CONNECTED_DUE_TO_ERROR;
        manager.cancelPendingTasks();
        // report the failure through requestPayment
        manager.mainHandler.post(new ConnectionFailedPaymentTask(this));
    }
}

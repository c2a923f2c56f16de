/*
 * REST client for the vending-machine server. The constructor builds one BCRestTemplate for the
 * chosen environment and sets its root URL, optionally swapping the staging base endpoint. Each
 * call builds a request, sends it synchronously with URL parameters, parses the JSON body and
 * copies the keys that are present onto a reply object; keys that are missing or JSON null keep
 * their field defaults.
 */
package at.privatra.sdk.bluetooth;

import android.content.Context;

import at.privatra.sdk.core.BCDateTimeUtil;
import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;
import at.privatra.sdk.core.network.BCRestTemplate;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class VendingMachineRestClient {

	/**
	 * The <code>BCRestTemplate</code> instance that will be used for all the requests of this client
	 */
	public final BCRestTemplate restTemplate;

	/**
	 * Create a new VendingMachineRestClient instance.
	 * 
	 * @param c
	 * 			The application context.
	 * @param environment
	 * 			The environment.
	 * @param overrideEnv
	 * 			Replacement for the staging endpoint, or null.
	 */
	public VendingMachineRestClient(Context c, BCBluetoothManager.Environment environment, String overrideEnv) {
	    // The template environment is looked up by the same constant name, so both enums must
	    // share their names; otherwise valueOf throws IllegalArgumentException.
	    restTemplate = BCRestTemplate.Builder.create(BCRestTemplate.Environment.valueOf(environment.name()));
        String rootUrl = environment.getRestRootUrl(c);
        // The override applies only to STAGING and only when it is non-empty; a null or ""
        // override keeps the default root URL.
        if (environment == BCBluetoothManager.Environment.STAGING && overrideEnv != null && overrideEnv.length() > 0) {
            // replace swaps every occurrence of the staging base endpoint string; if the root URL
            // does not contain it, the URL is left unchanged.
            rootUrl =  rootUrl.replace(c.getString(R.string.privatra_sdk_bluetooth_base_endpoint_staging), overrideEnv);
        }
        restTemplate.setRootUrl(rootUrl);
	}

    public final GetVendingMachineResponse getVendingMachine(String deviceName) throws BCRestHttpRequestException, JSONException {
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
        // The Bluetooth device name is sent as the ble_ssid lookup key.
        parameters.put("ble_ssid", deviceName);
        BCRestRequest restRequest = new BCRestRequest("/api/get_vending_machine", BCRestRequestMethod.GET, null, parameters);
        @SuppressWarnings("deprecation")
        BCRestResponse restResponse = this.restTemplate.requestSyncUseUrlParams(restRequest);
        String response = restResponse.getResponseBody();

        JSONObject jsonResponse = new JSONObject(response);
        GetVendingMachineResponse r = new GetVendingMachineResponse(jsonResponse);
        // A machine object is built only when the reply has a non-null vending_machine; otherwise
        // r.vendingMachine stays null.
        if (!jsonResponse.isNull("vending_machine")) {
            BCVendingMachineImpl machine = new BCVendingMachineImpl();
            JSONObject jsonVend = jsonResponse.getJSONObject("vending_machine");

            if (!jsonVend.isNull("id")) {
                machine.uniqueId = jsonVend.getInt("id");
            }
            // When name is absent the machine takes the device name, and the literal "Unnamed"
            // when the device name is null too.
            if (!jsonVend.isNull("name")) {
                machine.name = jsonVend.getString("name");
            }
            else {
                // use ble name as fallback
                machine.name = deviceName != null ? deviceName : "Unnamed";
            }
            if (!jsonVend.isNull("created_at")) {
                // Both timestamps are parsed with BCDateTimeUtil.DATE_FORMAT_LONG.
                machine.createdDate = BCDateTimeUtil.dateFromString(jsonVend.getString("created_at"), BCDateTimeUtil.DATE_FORMAT_LONG);
            }
            if (!jsonVend.isNull("updated_at")) {
                machine.updatedDate = BCDateTimeUtil.dateFromString(jsonVend.getString("updated_at"), BCDateTimeUtil.DATE_FORMAT_LONG);
            }
            if (!jsonVend.isNull("merchant_id")) {
                machine.merchantId = jsonVend.getInt("merchant_id");
            }
            if (!jsonVend.isNull("branch")) {
                machine.branch = jsonVend.getString("branch");
            }
            r.vendingMachine = machine;
        }
        // The payload and abort_payload strings are copied as received; nothing here decodes them.
        if (!jsonResponse.isNull("payload")) {
            r.payload = jsonResponse.getString("payload");
        }
        if (!jsonResponse.isNull("abort_payload")) {
            r.abortPayload = jsonResponse.getString("abort_payload");
        }

        return r;
    }

	/**
	 * Sends the session id and a payload to initialize_payment and returns the parsed reply;
	 * transport errors and malformed JSON surface as the declared exceptions.
	 */
	public final InitializePaymentResponse initializePayment(String sessionUuid, String payload) throws BCRestHttpRequestException, JSONException {
		LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("session_uuid", sessionUuid);
		parameters.put("payload", payload);
		BCRestRequest restRequest = new BCRestRequest("/api/initialize_payment", BCRestRequestMethod.POST, null, parameters);
		@SuppressWarnings("deprecation")
		BCRestResponse restResponse = this.restTemplate.requestSyncUseUrlParams(restRequest);
		String response = restResponse.getResponseBody();

		JSONObject jsonResponse = new JSONObject(response);
		InitializePaymentResponse r = new InitializePaymentResponse(jsonResponse);
		if (!jsonResponse.isNull("session_uuid")) {
			r.sessionUuid = jsonResponse.getString("session_uuid");	
		}
		if (!jsonResponse.isNull("merchant")) {
			r.merchant = jsonResponse.getString("merchant");	
		}
		if (!jsonResponse.isNull("token")) {
			r.token = jsonResponse.getString("token");	
		}
		// Unlike StartPurchaseTask, no default currency or fallback amount is applied here; absent
		// values stay null and 0.
		if (!jsonResponse.isNull("amount")) {
			r.amount = jsonResponse.getInt("amount");	
		}
		if (!jsonResponse.isNull("currency")) {
			r.currency = jsonResponse.getString("currency");	
		}

		return r;
	}
}
